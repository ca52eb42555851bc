package com.alveren.bletpms.configSP;

/**
 * 两轮布局各位置已配对传感器的 MAC 地址，未配对为 ""
 */
public class TwoTireConfigSP {
    public static String getMacF() {
        return ConfigSP.getString("TwoTire_MacF", "");
    }

    public static void saveMacF(String mac) {
        ConfigSP.putString("TwoTire_MacF", mac);
    }

    public static String getMacB() {
        return ConfigSP.getString("TwoTire_MacB", "");
    }

    public static void saveMacB(String mac) {
        ConfigSP.putString("TwoTire_MacB", mac);
    }
}
