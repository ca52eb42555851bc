package com.alveren.bletpms.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;

import com.alveren.bletpms.App;
import com.alveren.bletpms.configSP.AlarmConfigSP;
import com.alveren.bletpms.cons.AppCon;

import java.util.Locale;

/**
 * 所有界面的基类：所选语言、前台状态、进度对话框
 */
public class BaseActivity extends Activity {
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale("en".equals(AlarmConfigSP.getLanguage()) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((App) getApplication()).startedScreens++;
        AppCon.HadForeGround = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppCon.HadForeGround = --((App) getApplication()).startedScreens > 0;
    }

    /**
     * 显示进度对话框；已显示时只更新文字
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
