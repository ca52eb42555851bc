package com.alveren.bletpms.utils;

import android.os.Process;

public class AppUtil {
    /**
     * 结束应用进程
     */
    public static void killApp() {
        Process.killProcess(Process.myPid());
    }
}
