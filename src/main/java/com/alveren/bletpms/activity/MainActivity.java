package com.alveren.bletpms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alveren.bletpms.R;

import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * 启动界面：选择轮胎布局
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.btn_two, R.id.btn_three, R.id.btn_threebehind, R.id.btn_four})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_two:
                startActivity(new Intent(this, TwoTireActivity.class));
                break;
            case R.id.btn_three:
                startActivity(new Intent(this, ThreeTireActivity.class));
                break;
            case R.id.btn_threebehind:
                startActivity(new Intent(this, ThreeBehindTireActivity.class));
                break;
            case R.id.btn_four:
                startActivity(new Intent(this, FourTireActivity.class));
                break;
        }
    }
}
