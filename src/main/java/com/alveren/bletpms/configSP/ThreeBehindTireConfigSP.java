package com.alveren.bletpms.configSP;

/**
 * 三轮（前二后一）布局各位置已配对传感器的 MAC 地址，未配对为 ""
 */
public class ThreeBehindTireConfigSP {
    public static String getMacLF() {
        return ConfigSP.getString("ThreeBehindTire_MacLF", "");
    }

    public static void saveMacLF(String mac) {
        ConfigSP.putString("ThreeBehindTire_MacLF", mac);
    }

    public static String getMacRF() {
        return ConfigSP.getString("ThreeBehindTire_MacRF", "");
    }

    public static void saveMacRF(String mac) {
        ConfigSP.putString("ThreeBehindTire_MacRF", mac);
    }

    public static String getMacB() {
        return ConfigSP.getString("ThreeBehindTire_MacB", "");
    }

    public static void saveMacB(String mac) {
        ConfigSP.putString("ThreeBehindTire_MacB", mac);
    }
}
