package com.alveren.bletpms;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存静态工具类（configSP、ViewUtil、HistoryBeanService）使用的 Context
 */
public class App extends Application {
    private static App instance;

    /** 已启动（onStart 之后、onStop 之前）的界面数，由 BaseActivity 维护 */
    public int startedScreens = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
