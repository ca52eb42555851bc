package com.alveren.bletpms.activity;

import com.alveren.bletpms.R;

public class ThreeBehindTireStudyActivity extends StudyActivity {
    @Override
    protected int studyTextRes() {
        return R.string.study_threebehindtire;
    }
}
