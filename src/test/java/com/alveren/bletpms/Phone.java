/*
 * ready() resets library singletons, grants the scan permissions, switches Bluetooth on and marks
 * the app exempt from battery optimisation. The other helpers tap views, advance the main-looper
 * clock and run the services the app requested. They also inspect the sounds played and the
 * notifications posted, all through Robolectric shadows. Tests call ready() first, because it
 * clears static library state that would otherwise carry over between tests.
 */
package com.alveren.bletpms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.PowerManager;
import android.view.View;

import com.alveren.bletpms.service.CheckConnService;
import com.alveren.bletpms.service.MyForegroundService;

import org.greenrobot.eventbus.EventBus;

import butterknife.internal.DebouncingOnClickListener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone around the app in tests: permissions, Bluetooth, the services the app started, the clock. */
final class Phone {
    /**
     * Both PermissionUtils groups in one array, so tests grant or deny all four at once, and
     * result arrays for it have four entries.
     */
    static final String[] SCAN_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** A phone as the user sets it up: permissions granted, Bluetooth on, no battery-optimisation prompt. */
    static void ready() {
        resetLibraries();
        shadowOf(app()).grantPermissions(SCAN_PERMISSIONS);
        bluetooth(true);
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /** Library state that outlives a test: EventBus's subscribers, ButterKnife's click debounce. */
    static void resetLibraries() {
        // EventBus.getDefault() keeps its instance in this static field; clearing it drops the
        // subscribers registered by an earlier test's activities.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // ButterKnife's debounce flag is static and turns false on a click until a posted task
        // resets it; forcing it to true stops the first tap of a test from being swallowed.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /** A tap: the click, then what it queued on the main thread. */
    static void click(View view) {
        view.performClick();
        // Idling after each click also runs the debounce re-enable task, so two taps in a row both
        // register.
        ShadowLooper.idleMainLooper();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Runs the services that the app asked Android to start, as Android would. */
    static List<Class<?>> runStartedServices() {
        List<Class<?>> started = new ArrayList<>();
        Intent intent;
        // Drains the queue of started-service intents, so each request runs once; a later call
        // returns only services started since then.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MyForegroundService.class.getName())) {
                // Creates the service, then delivers one start with flags 0 and start id 1, as the
                // system does for a first start.
                Robolectric.buildService(MyForegroundService.class, intent).create().startCommand(0, 1);
                started.add(MyForegroundService.class);
            } else if (name.equals(CheckConnService.class.getName())) {
                Robolectric.buildService(CheckConnService.class, intent).create().startCommand(0, 1);
                started.add(CheckConnService.class);
            }
        }
        return started;
    }

    static void idle(Duration duration) {
        // Runs every main-looper task due within the duration while moving the clock forward; for
        // example, 31 s runs the 30 s pairing timeout.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Whether the screen's alarm player played sound res/raw/alarm_index. */
    static boolean played(Activity screen, int index) {
        // Reads private fields by name, so renaming mTmpsManager or soundPool breaks this helper.
        Object tmpsManager = ReflectionHelpers.getField(screen, "mTmpsManager");
        SoundPool pool = ReflectionHelpers.getField(tmpsManager, "soundPool");
        // Looks up res/raw/alarm_<index> by name; index 10 finds alarm_10, the file TmpsManager
        // loads at position 10.
        int res = app().getResources().getIdentifier("alarm_" + index, "raw", app().getPackageName());
        return shadowOf(pool).wasResourcePlayed(res);
    }

    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" rather than throwing.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
