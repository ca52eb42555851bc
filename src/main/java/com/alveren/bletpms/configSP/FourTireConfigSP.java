package com.alveren.bletpms.configSP;

/**
 * 四轮布局各位置已配对传感器的 MAC 地址，未配对为 ""
 */
public class FourTireConfigSP {
    public static String getMacLF() {
        return ConfigSP.getString("FourTire_MacLF", "");
    }

    public static void saveMacLF(String mac) {
        ConfigSP.putString("FourTire_MacLF", mac);
    }

    public static String getMacRF() {
        return ConfigSP.getString("FourTire_MacRF", "");
    }

    public static void saveMacRF(String mac) {
        ConfigSP.putString("FourTire_MacRF", mac);
    }

    public static String getMacLB() {
        return ConfigSP.getString("FourTire_MacLB", "");
    }

    public static void saveMacLB(String mac) {
        ConfigSP.putString("FourTire_MacLB", mac);
    }

    public static String getMacRB() {
        return ConfigSP.getString("FourTire_MacRB", "");
    }

    public static void saveMacRB(String mac) {
        ConfigSP.putString("FourTire_MacRB", mac);
    }
}
