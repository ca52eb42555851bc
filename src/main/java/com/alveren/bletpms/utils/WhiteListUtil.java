/*
 * Opens the system prompt that exempts this app from battery optimisation.
 */
package com.alveren.bletpms.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class WhiteListUtil {
    /**
     * 应用未被排除在电池优化之外时，打开系统请求
     */
    public static void startAutoStartActivity(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Returns early when the app is already exempt, so the prompt is not shown again;
        // Phone.ready marks the app exempt, so tests never see it.
        if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return;
        }
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
