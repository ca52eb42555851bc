/*
 * Three Robolectric tests, each starting from Phone.ready(). The front-or-background test spans a
 * monitor screen and the settings screen. The banner test calls TmpsManager directly, with no
 * activity involved. The scan-failure test checks the message the two-tire screen shows.
 */
package com.alveren.bletpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alveren.bletpms.activity.FourTireActivity;
import com.alveren.bletpms.activity.MainActivity;
import com.alveren.bletpms.activity.SettingsActivity;
import com.alveren.bletpms.activity.TwoTireActivity;
import com.alveren.bletpms.stubs.TpmsSensorStub;
import com.alveren.bletpms.utils.TmpsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

/** How an alarm reaches the user: in front or in the background, and the floating alert. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final TpmsSensorStub sensor = new TpmsSensorStub(TpmsSensorStub.validMac(5));

    @Before
    public void setUp() {
        Phone.ready();
    }

    @Test
    public void anyStartedScreenKeepsTheAppInFront() {
        ActivityController<FourTireActivity> monitor = Robolectric.buildActivity(FourTireActivity.class).setup();
        Phone.runStartedServices();
        // Opens pairing at btn_rbPair; the leak frame below pairs the sensor and raises the
        // rbLeakAlarm text.
        Phone.click(monitor.get().findViewById(R.id.btn_rbPair));
        // Settings is started before the monitor stops, so one started activity remains and the
        // app still counts as in front.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        monitor.pause().stop();
        String alarm = monitor.get().getString(R.string.rbLeakAlarm);

        // State 1 flags a leak, while 250 kPa, 30 °C and 3.0 V stay within their limits.
        sensor.advertise(1, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals(alarm, ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.notificationTexts().contains(alarm));

        // Stopping the last started activity puts the app in the background, so the same frame now
        // posts a notification and shows no toast.
        settings.pause().stop();
        ShadowToast.reset();
        sensor.advertise(1, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertTrue(Phone.notificationTexts().contains(alarm));
        assertEquals(0, ShadowToast.shownToastCount());
        // tapping the alarm notification opens the app
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 is TmpsManager's ALARM_NOTIFICATION_ID.
        Notification notification = shadowOf(nm).getNotification(2);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void floatingAlertOnlyWhereOverlaysAreAllowed() {
        Context app = Phone.app();
        TmpsManager manager = new TmpsManager(app);
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Overlays are not allowed by default, so no window is added.
        manager.showSuspendAlarm("first");
        assertTrue(windowManager.getViews().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        manager.showSuspendAlarm("first");
        // The second call replaces the first banner rather than adding a second window.
        manager.showSuspendAlarm("second");
        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        assertEquals("second", ((TextView) windows.get(0)).getText().toString());
        // Six seconds passes the 5000 ms hide delay, so hideTask has run.
        Phone.idle(Duration.ofSeconds(6));
        assertTrue(windowManager.getViews().isEmpty());
    }

    @Test
    public void scanFailureReachesTheTwoTireScreen() {
        Robolectric.buildActivity(TwoTireActivity.class).setup();
        Phone.runStartedServices();
        // The expected toast is a literal string rather than a resource, so it must match the
        // screen's text character for character.
        TpmsSensorStub.failScans(2);
        assertEquals("触发scanTpmsFailed", ShadowToast.getTextOfLatestToast());
    }
}
