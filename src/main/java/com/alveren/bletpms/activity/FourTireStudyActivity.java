package com.alveren.bletpms.activity;

import com.alveren.bletpms.R;

public class FourTireStudyActivity extends StudyActivity {
    @Override
    protected int studyTextRes() {
        return R.string.study_fourtire;
    }
}
