package com.alveren.bletpms.configSP;

import android.content.Context;
import android.content.SharedPreferences;

import com.alveren.bletpms.App;

/**
 * configSP 各类共用的一个 SharedPreferences 文件
 */
final class ConfigSP {
    private static SharedPreferences sp() {
        return App.getContext().getSharedPreferences("configSP", Context.MODE_PRIVATE);
    }

    static String getString(String key, String def) {
        return sp().getString(key, def);
    }

    static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    static int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
