package com.alveren.bletpms.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * MyForegroundService 把扫描结果交给注册的界面
 */
public interface ScanTpmsDataCallback {
    void scanTpmsResult(BluetoothDevice device, int rssi, ScanRecord scanRecord);

    void scanTpmsFailed(BluetoothDevice device, int errorCode);
}
