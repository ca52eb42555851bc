package com.alveren.bletpms.configSP;

/**
 * 报警值、显示单位和语言
 */
public class AlarmConfigSP {
    /** 胎压单位：0 kPa，1 psi，2 bar */
    public static int getPressUnit() {
        return ConfigSP.getInt("PressUnit", 0);
    }

    public static void savePressUnit(int unit) {
        ConfigSP.putInt("PressUnit", unit);
    }

    /** 温度单位：0 °C，1 °F */
    public static int getTempUnit() {
        return ConfigSP.getInt("TempUnit", 0);
    }

    public static void saveTempUnit(int unit) {
        ConfigSP.putInt("TempUnit", unit);
    }

    /** 低压报警值 (psi) */
    public static int getLowUnitPsi() {
        return ConfigSP.getInt("LowUnitPsi", 26);
    }

    public static void saveLowUnitPsi(int psi) {
        ConfigSP.putInt("LowUnitPsi", psi);
    }

    /** 高压报警值 (psi) */
    public static int getUppUnitPsi() {
        return ConfigSP.getInt("UppUnitPsi", 45);
    }

    public static void saveUppUnitPsi(int psi) {
        ConfigSP.putInt("UppUnitPsi", psi);
    }

    /** 高温报警值 (°C) */
    public static int getTempUnitC() {
        return ConfigSP.getInt("TempUnitC", 75);
    }

    public static void saveTempUnitC(int tempC) {
        ConfigSP.putInt("TempUnitC", tempC);
    }

    /** 语言："zh" 中文，"en" English */
    public static String getLanguage() {
        return ConfigSP.getString("Language", "zh");
    }

    public static void saveLanguage(String language) {
        ConfigSP.putString("Language", language);
    }
}
