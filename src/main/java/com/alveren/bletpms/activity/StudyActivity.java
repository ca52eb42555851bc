package com.alveren.bletpms.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alveren.bletpms.R;

/**
 * 配对说明界面，各布局只换说明文字
 */
public abstract class StudyActivity extends BaseActivity {

    protected abstract int studyTextRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        ((TextView) findViewById(R.id.tv_study)).setText(studyTextRes());
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
