/*
 * Keeps the runtime permission groups that scanning depends on, and shows one dialog for a
 * permission the user keeps refusing. The dialog message fills the perm_need string with the
 * caller's text. Its intent carries a package URI built from the context's own package name.
 */
package com.alveren.bletpms.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.alveren.bletpms.R;

public class PermissionUtils {
    /**
     * Runtime Bluetooth pair. MonitorScreensTest grants this group by itself to check that
     * location is asked for next.
     */
    public static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * 权限被永久拒绝时提示，按钮打开本应用的系统设置页
     */
    public static void showDialog(Context context, String what) {
        // The negative button has a null listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.perm_need, what))
                .setPositiveButton(R.string.go_settings, (dialog, which) -> context.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
