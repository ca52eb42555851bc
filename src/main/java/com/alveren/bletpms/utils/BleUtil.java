package com.alveren.bletpms.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alveren.bletpms.R;

public class BleUtil {
    /** 请求开启蓝牙的 requestCode，界面在 onActivityResult 中处理 */
    public static final int REQUEST_ENABLE_BT = 11;

    /**
     * 手机没有蓝牙时提示；蓝牙未开启时请求开启（Android 12 及以上需已有 BLUETOOTH_CONNECT）
     */
    public static void verifyBluetooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            ViewUtil.showToast(activity.getString(R.string.no_bluetooth));
            return;
        }
        if (adapter.isEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }
}
