package com.alveren.bletpms.configSP;

/**
 * 三轮（前一后二）布局各位置已配对传感器的 MAC 地址，未配对为 ""
 */
public class ThreeTireConfigSP {
    public static String getMacF() {
        return ConfigSP.getString("ThreeTire_MacF", "");
    }

    public static void saveMacF(String mac) {
        ConfigSP.putString("ThreeTire_MacF", mac);
    }

    public static String getMacLB() {
        return ConfigSP.getString("ThreeTire_MacLB", "");
    }

    public static void saveMacLB(String mac) {
        ConfigSP.putString("ThreeTire_MacLB", mac);
    }

    public static String getMacRB() {
        return ConfigSP.getString("ThreeTire_MacRB", "");
    }

    public static void saveMacRB(String mac) {
        ConfigSP.putString("ThreeTire_MacRB", mac);
    }
}
