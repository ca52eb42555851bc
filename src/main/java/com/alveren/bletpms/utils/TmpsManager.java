/*
 * Plays alarm sounds, posts the alarm notification, and shows a short banner over other apps. The
 * constructor loads all thirteen sounds into one SoundPool up front, because playAlarm can only
 * play the ids that load returned. showSuspendAlarm and hideSuspendAlarm share suspendView and one
 * main-looper handler. Each show first removes the previous banner and its pending hide, so at
 * most one banner is attached at a time.
 */
package com.alveren.bletpms.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.alveren.bletpms.R;

/**
 * 报警：提示音、通知和悬浮窗
 */
public class TmpsManager {
    /**
     * The position in this array is the number playAlarm takes, so the order fixes which raw file
     * each number plays; Phone.played relies on alarm_N sitting at index N.
     */
    private static final int[] ALARM_SOUNDS = {R.raw.alarm_0, R.raw.alarm_1, R.raw.alarm_2, R.raw.alarm_3,
            R.raw.alarm_4, R.raw.alarm_5, R.raw.alarm_6, R.raw.alarm_7, R.raw.alarm_8, R.raw.alarm_9,
            R.raw.alarm_10, R.raw.alarm_11, R.raw.alarm_12};
    /**
     * The id is fixed, so each new alarm notification replaces the previous one instead of
     * stacking; AlarmTest reads it back by this id.
     */
    private static final int ALARM_NOTIFICATION_ID = 2;
    private static final long SUSPEND_ALARM_MILLIS = 5000;

    private final Context context;
    private final SoundPool soundPool;
    private final int[] soundIds = new int[ALARM_SOUNDS.length];
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is held so that removeCallbacks can match the exact task posted
     * earlier; a fresh method reference would be a different object and would not be cancelled.
     */
    private final Runnable hideTask = this::hideSuspendAlarm;
    private TextView suspendView;

    public TmpsManager(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                .build();
        for (int i = 0; i < ALARM_SOUNDS.length; i++) {
            // SoundPool loads asynchronously and returns each id at once, so a play issued before
            // its sound has loaded is not heard.
            soundIds[i] = soundPool.load(context, ALARM_SOUNDS[i], 1);
        }
    }

    /**
     * 播放第 index 个报警音（0 到 12）
     */
    public void playAlarm(int index) {
        // An index outside 0 to 12 throws ArrayIndexOutOfBoundsException. The arguments are full
        // volume on both channels, no loop and normal rate.
        soundPool.play(soundIds[index], 1F, 1F, 1, 0, 1F);
    }

    /**
     * 报警通知，点击打开应用
     */
    public void showAlarmNoti(Context context, String alarmMessage) {
        // Uses the app's own launch intent, so a tap opens whatever activity the launcher would;
        // AlarmTest expects MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, MonitorUtil.ALARM_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(alarmMessage)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ALARM_NOTIFICATION_ID, notification);
    }

    /**
     * 允许悬浮窗时，在其他应用之上显示报警文字几秒，替换上一个
     */
    public void showSuspendAlarm(String alarmMessage) {
        // Without the overlay permission the call does nothing, so no banner and no pending hide
        // are left behind.
        if (!Settings.canDrawOverlays(context)) {
            return;
        }
        // Removes the earlier banner and cancels its timer, so the new banner gets the full 5000
        // ms.
        hideSuspendAlarm();
        suspendView = new TextView(context);
        suspendView.setText(alarmMessage);
        suspendView.setTextColor(Color.WHITE);
        suspendView.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
        suspendView.setTextSize(18);
        suspendView.setGravity(Gravity.CENTER);
        suspendView.setPadding(24, 24, 24, 24);
        // The banner is full width and wraps its own height. TYPE_PHONE covers devices older than
        // Android 8, where TYPE_APPLICATION_OVERLAY does not exist. The not-focusable and
        // not-touchable flags let taps pass through to whatever is underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager().addView(suspendView, params);
        handler.postDelayed(hideTask, SUSPEND_ALARM_MILLIS);
    }

    private void hideSuspendAlarm() {
        handler.removeCallbacks(hideTask);
        if (suspendView != null) {
            windowManager().removeView(suspendView);
            suspendView = null;
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
