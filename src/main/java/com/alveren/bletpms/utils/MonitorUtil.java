package com.alveren.bletpms.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alveren.bletpms.R;
import com.alveren.bletpms.bean.DealBean;
import com.alveren.bletpms.configSP.AlarmConfigSP;
import com.alveren.bletpms.service.MyForegroundService;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Arrays;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

public class MonitorUtil {
    public static final String SERVICE_CHANNEL_ID = "tpms_service";
    public static final String ALARM_CHANNEL_ID = "tpms_alarm";

    private static final String[] PRESS_UNITS = {"kPa", "psi", "bar"};
    private static final String[] TEMP_UNITS = {"°C", "°F"};
    private static final float KPA_PER_PSI = 6.894757F;

    /**
     * 从原始广播中取出厂商自定义数据（AD 类型 0xFF）去掉 2 字节厂商 ID 后的内容，
     * 其前 6 字节须与设备 MAC 地址一致，否则返回 null
     */
    public static byte[] getMatchedSilegyTpmsData(BluetoothDevice device, byte[] scanRecord) {
        byte[] mac = DetectUtil.HexString2Bytes(device.getAddress().replace(":", ""));
        int i = 0;
        while (i < scanRecord.length) {
            int len = DetectUtil.byteToInt(scanRecord[i]);
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            // [len][type][company id 2 字节][data]
            if (DetectUtil.byteToInt(scanRecord[i + 1]) == 0xFF && len >= 3 + mac.length) {
                byte[] data = Arrays.copyOfRange(scanRecord, i + 4, i + 1 + len);
                if (Arrays.equals(Arrays.copyOf(data, mac.length), mac)) {
                    return data;
                }
            }
            i += len + 1;
        }
        return null;
    }

    /**
     * 11 字节数据：0-5 MAC，6 状态，7-8 胎压 (0.1 kPa，无符号大端)，9 温度 (°C，有符号)，10 电压 (0.1 V)
     */
    public static DealBean parseToBean(byte[] data) {
        float kPa = (DetectUtil.byteToInt(data[7]) << 8 | DetectUtil.byteToInt(data[8])) / 10F;
        float psi = kPa / KPA_PER_PSI;
        byte tempC = data[9];
        float volt = DetectUtil.byteToInt(data[10]) / 10F;

        String disP;
        switch (AlarmConfigSP.getPressUnit()) {
            case 1:
                disP = String.format(Locale.US, "%.1f", psi);
                break;
            case 2:
                disP = String.format(Locale.US, "%.2f", kPa / 100);
                break;
            default:
                disP = String.format(Locale.US, "%.0f", kPa);
                break;
        }
        String disT = AlarmConfigSP.getTempUnit() == 1
                ? String.format(Locale.US, "%.0f", tempC * 9 / 5F + 32) : String.valueOf(tempC);
        String disV = String.format(Locale.US, "%.1f", volt);
        return new DealBean(data[6], psi, tempC, volt, disP, disT, disV);
    }

    public static void setDisplayPressUnit(TextView... views) {
        for (TextView view : views) {
            view.setText(PRESS_UNITS[AlarmConfigSP.getPressUnit()]);
        }
    }

    public static void setDisplayTempUnit(TextView... views) {
        for (TextView view : views) {
            view.setText(TEMP_UNITS[AlarmConfigSP.getTempUnit()]);
        }
    }

    /**
     * 状态栏被 ImmersionBar 设为透明，标题栏加高并下移一个状态栏高度
     */
    public static void initTitleBar(Context context, RelativeLayout titleBar) {
        int statusBarHeight = ImmersionBar.getStatusBarHeight(context);
        titleBar.getLayoutParams().height += statusBarHeight;
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + statusBarHeight,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
                context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(ALARM_CHANNEL_ID,
                context.getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_HIGH));
    }

    public static boolean foregroundServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyForegroundService.class.getName().equals(info.service.getClassName()) && info.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * 扫描所需权限是否缺少：Android 12 及以上的蓝牙权限，以及位置权限
     */
    public static boolean checkIsNoPermissionWithoutReq(Activity activity) {
        return lacksBluetooth(activity) || !EasyPermissions.hasPermissions(activity, PermissionUtils.LOCATION_PERMISSIONS);
    }

    /**
     * 同上，并申请缺少的权限：requestCode 1 蓝牙，2 位置；一次只申请一组，蓝牙优先
     */
    public static boolean checkIsNoPermission(Activity activity) {
        if (lacksBluetooth(activity)) {
            ActivityCompat.requestPermissions(activity, PermissionUtils.BLUETOOTH_PERMISSIONS, 1);
        } else if (!EasyPermissions.hasPermissions(activity, PermissionUtils.LOCATION_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PermissionUtils.LOCATION_PERMISSIONS, 2);
        }
        return checkIsNoPermissionWithoutReq(activity);
    }

    private static boolean lacksBluetooth(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !EasyPermissions.hasPermissions(activity, PermissionUtils.BLUETOOTH_PERMISSIONS);
    }
}
