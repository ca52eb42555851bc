package com.alveren.bletpms.cons;

public class AppCon {
    /** 应用有界面在前台时为 true：报警用 Toast，否则用通知 */
    public static boolean HadForeGround = false;
}
