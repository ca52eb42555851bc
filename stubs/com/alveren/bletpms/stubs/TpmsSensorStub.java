// STAND-IN for a BLE tyre-pressure sensor (a device); see the class comment.
package com.alveren.bletpms.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.alveren.bletpms.utils.CRC8;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a BLE tyre-pressure sensor (a device, which is not rebuilt here). It encodes a reading
 * into the raw advertisement of the sensor format (flags, then a manufacturer specific structure: company
 * id and the 11-byte payload) and hands it to the ScanCallbacks that the app registered with
 * Robolectric's BluetoothLeScanner, as the phone's Bluetooth stack would.
 */
public class TpmsSensorStub {
    private final String mac;

    public TpmsSensorStub(String mac) {
        this.mac = mac;
    }

    /** A sensor address: five bytes, then their CRC-8, as the sensors are made. */
    public static String validMac(int serial) {
        byte[] b = {(byte) 0xC4, 0x7A, 0x10, (byte) (serial >> 8), (byte) serial, 0};
        b[5] = CRC8.calc(b, 5);
        return toMac(b);
    }

    public String getMac() {
        return mac;
    }

    /** The raw advertisement: state 0 normal, 1 leak, 2 low battery, 3 high temperature. */
    public byte[] advertisement(int state, double kPa, int tempC, double volt) {
        int pressure = (int) Math.round(kPa * 10);
        byte[] raw = new byte[3 + 2 + 2 + 11];
        int i = 0;
        raw[i++] = 0x02;
        raw[i++] = 0x01;
        raw[i++] = 0x06;
        raw[i++] = 14;
        raw[i++] = (byte) 0xFF;
        raw[i++] = 0x34;
        raw[i++] = 0x12;
        for (String part : mac.split(":")) {
            raw[i++] = (byte) Integer.parseInt(part, 16);
        }
        raw[i++] = (byte) state;
        raw[i++] = (byte) (pressure >> 8);
        raw[i++] = (byte) pressure;
        raw[i++] = (byte) tempC;
        raw[i] = (byte) Math.round(volt * 10);
        return raw;
    }

    public void advertise(int state, double kPa, int tempC, double volt) {
        send(advertisement(state, kPa, tempC, volt));
    }

    /** Delivers any raw advertisement from this sensor's address to every registered scan. */
    public void send(byte[] raw) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, raw));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), record, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The Bluetooth stack reports a failed scan. */
    public static void failScans(int errorCode) {
        for (ScanCallback callback : scans()) {
            callback.onScanFailed(errorCode);
        }
    }

    public static List<ScanCallback> scans() {
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    private static String toMac(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
