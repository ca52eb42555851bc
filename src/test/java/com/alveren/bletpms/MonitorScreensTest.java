/*
 * Parameterised Robolectric tests run once per monitor screen class. Each row gives that screen's
 * study screen, the view ids of one tyre position, the sound index its high-pressure alarm plays
 * and its pressure alarm text. Every test opens the screen through open(), which also runs the
 * services the screen asked to start. The tests then drive sensor frames and the main-looper clock
 * through Phone. controller holds the current screen for text() and pairSensor(), and tests that
 * reopen a screen replace it, so pairing and readings must come from stored state.
 */
package com.alveren.bletpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alveren.bletpms.activity.FourTireActivity;
import com.alveren.bletpms.activity.FourTireStudyActivity;
import com.alveren.bletpms.activity.SettingsActivity;
import com.alveren.bletpms.activity.ThreeBehindTireActivity;
import com.alveren.bletpms.activity.ThreeBehindTireStudyActivity;
import com.alveren.bletpms.activity.ThreeTireActivity;
import com.alveren.bletpms.activity.ThreeTireStudyActivity;
import com.alveren.bletpms.activity.TwoTireActivity;
import com.alveren.bletpms.activity.TwoTireStudyActivity;
import com.alveren.bletpms.service.MyForegroundService;
import com.alveren.bletpms.stubs.TpmsSensorStub;
import com.alveren.bletpms.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Every job of the four monitor screens, each run on one position of every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MonitorScreensTest {
    /**
     * The monitor screen under test, and the screen its exit button must start.
     */
    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> studyClass;
    /** ids of the position under test: pair button, wheel, press row, press/temp/vol values */
    private final int pair, wheel, pressRow, pressVal, tempVal, volVal;
    /**
     * highSound is the alarm index Phone.played checks after a 400 kPa reading; pressAlarmText is
     * the string resource that alarm shows.
     */
    private final int highSound, pressAlarmText;

    /**
     * Set by open() and replaced on each reopen, so text() always reads the current screen
     * instance.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * other plays a second sensor that is never paired first.
     */
    private final TpmsSensorStub sensor = new TpmsSensorStub(TpmsSensorStub.validMac(1));
    private final TpmsSensorStub other = new TpmsSensorStub(TpmsSensorStub.validMac(2));

    /**
     * The name pattern labels each run by its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row fills the constructor in order. The high-pressure sound differs per screen, for
        // example 10 for the two-tire row and 3 for the four-tire row.
        return Arrays.asList(
                new Object[]{TwoTireActivity.class, TwoTireStudyActivity.class, R.id.btn_bPair, R.id.b_wheel,
                        R.id.ll_bPress, R.id.tv_bPressVal, R.id.tv_bTempVal, R.id.tv_bVolVal, 10, R.string.bAlarm},
                new Object[]{ThreeTireActivity.class, ThreeTireStudyActivity.class, R.id.btn_rbPair, R.id.rb_wheel,
                        R.id.ll_rbPress, R.id.tv_rbPressVal, R.id.tv_rbTempVal, R.id.tv_rbVolVal, 4, R.string.rbAlarm},
                new Object[]{ThreeBehindTireActivity.class, ThreeBehindTireStudyActivity.class, R.id.btn_lfPair,
                        R.id.lf_wheel, R.id.ll_lfPress, R.id.tv_lfPressVal, R.id.tv_lfTempVal, R.id.tv_lfVolVal, 1,
                        R.string.lfAlarm},
                new Object[]{FourTireActivity.class, FourTireStudyActivity.class, R.id.btn_rfPair, R.id.rf_wheel,
                        R.id.ll_rfPress, R.id.tv_rfPressVal, R.id.tv_rfTempVal, R.id.tv_rfVolVal, 3, R.string.rfAlarm});
    }

    public MonitorScreensTest(Class<? extends Activity> screenClass, Class<? extends Activity> studyClass, int pair,
                              int wheel, int pressRow, int pressVal, int tempVal, int volVal, int highSound,
                              int pressAlarmText) {
        this.screenClass = screenClass;
        this.studyClass = studyClass;
        this.pair = pair;
        this.wheel = wheel;
        this.pressRow = pressRow;
        this.pressVal = pressVal;
        this.tempVal = tempVal;
        this.volVal = volVal;
        this.highSound = highSound;
        this.pressAlarmText = pressAlarmText;
    }

    @Before
    public void setUp() {
        Phone.ready();
    }

    /**
     * setup() runs create, start and resume. The services the screen requested only run when
     * Phone.runStartedServices runs them, so scanning starts after this call.
     */
    private Activity open() {
        controller = Robolectric.buildActivity(screenClass).setup();
        Phone.runStartedServices();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Pairs the sensor through the screen: pair button, then its first advertisement. */
    private void pairSensor() {
        Phone.click(controller.get().findViewById(pair));
        // State 0 at 250 kPa, 30 °C and 3.0 V raises no alarm. The idle lets the pairing result
        // reach the screen.
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveReadingShowsAtThePairedPosition() {
        open();
        pairSensor();
        // The values are read straight after advertise without idling the looper, so this check
        // requires a paired reading to reach the views within the advertise call.
        sensor.advertise(0, 220, -5, 2.9);
        assertEquals("220", text(pressVal));
        assertEquals("-5", text(tempVal));
        assertEquals("2.9", text(volVal));

        // another sensor, a frame with no TPMS data, and an address that fails CRC8 change nothing
        other.advertise(0, 300, 40, 3.1);
        sensor.send(new byte[]{0x02, 0x01, 0x06});
        // Changes the final byte, for example ...:00 to ...:01 and anything else to 00, so the
        // address no longer passes CRC8.checkMacAddr.
        String badCrc = sensor.getMac().substring(0, 15) + (sensor.getMac().endsWith("00") ? "01" : "00");
        new TpmsSensorStub(badCrc).advertise(0, 300, 40, 3.1);
        ShadowLooper.idleMainLooper();
        assertEquals("220", text(pressVal));
        // An unselected wheel shows that none of the foreign frames raised an alarm at this
        // position.
        assertFalse(controller.get().findViewById(wheel).isSelected());
    }

    @Test
    public void pairingWindowTakesTheFirstUnknownSensor() {
        open();
        Phone.click(controller.get().findViewById(pair));
        // Five seconds into the 30-second window, the countdown reads 24 or 25 depending on when
        // the first tick lands.
        Phone.idle(Duration.ofSeconds(5));
        ProgressDialog countdown = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        assertTrue(shadowOf(countdown).getMessage().toString().matches("正在配置中2[45]"));

        // Both sensors are unpaired; only the first one to advertise inside the window takes the
        // position.
        sensor.advertise(0, 250, 30, 3.0);
        other.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals("配对成功", ShadowToast.getTextOfLatestToast());
        assertEquals(sensor.getMac(), text(pair));
        assertFalse(countdown.isShowing());
        assertEquals("250", text(pressVal));
        // the second unknown sensor in the same window was ignored and the pairing is saved
        controller.pause().stop().destroy();
        open();
        assertEquals(sensor.getMac(), text(pair));
    }

    @Test
    public void pairedPositionAsksBeforeItClears() {
        open();
        pairSensor();
        // Tapping the pair button of a paired position asks for confirmation instead of opening a
        // pairing window.
        Phone.click(controller.get().findViewById(pair));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps the pairing, so the next reading still shows.
        Phone.click(confirm.findViewById(R.id.btn_cancel));
        assertFalse(confirm.isShowing());
        sensor.advertise(0, 260, 30, 3.0);
        assertEquals("260", text(pressVal));

        Phone.click(controller.get().findViewById(pair));
        // Confirm clears the position, so the value resets to ---. It also opens a new window,
        // which other takes without another tap.
        Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        assertEquals("---", text(pressVal));
        other.advertise(0, 270, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals(other.getMac(), text(pair));
        assertEquals("270", text(pressVal));
    }

    @Test
    public void pairingWindowEndsAfterThirtySeconds() {
        open();
        Phone.click(controller.get().findViewById(pair));
        // 31 s is past the 30 s window, so the dialog is gone and a sensor advertising now is
        // ignored.
        Phone.idle(Duration.ofSeconds(31));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals("---", text(pressVal));
        assertNotEquals(sensor.getMac(), text(pair));

        // a window opened again while one runs has its own 30 s: the earlier one's end leaves it open
        Phone.click(controller.get().findViewById(pair));
        // Timeline: the first window opens at 0 s and its dialog is cancelled at 20 s, when the
        // second window opens. At 35 s the first window's end has passed, yet the sensor still
        // pairs because the second window runs to 50 s. The successful pairing closes the dialog,
        // and the check 2 s later shows it stays closed.
        Phone.idle(Duration.ofSeconds(20));
        ShadowDialog.getLatestDialog().cancel();
        Phone.click(controller.get().findViewById(pair));
        Phone.idle(Duration.ofSeconds(15));
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals(sensor.getMac(), text(pair));
        Phone.idle(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resumeReplaysStoredReadingsSilently() {
        Activity screen = open();
        pairSensor();
        sensor.advertise(0, 400, 30, 3.0);
        ShadowLooper.idleMainLooper();
        // 400 kPa crosses the high-pressure limit, so this position's high sound plays.
        assertTrue(Phone.played(screen, highSound));
        // Full teardown, so the reopened screen must rebuild everything from stored readings.
        controller.pause().stop().destroy();
        ShadowToast.reset();

        Activity again = open();
        // The stored 400 kPa reading is shown and its row lit again, but no sound or toast is
        // repeated; replayed readings do not raise a fresh alarm.
        ShadowLooper.idleMainLooper();
        assertEquals("400", text(pressVal));
        assertTrue(again.findViewById(pressRow).isSelected());
        assertFalse(Phone.played(again, highSound));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sensorNotHeardForTenMinutesShowsDashes() {
        open();
        pairSensor();
        // Nine minutes keeps the last reading. After eleven minutes in total, more than ten
        // without a frame, every value turns to ---.
        Phone.idle(Duration.ofMinutes(9));
        assertEquals("250", text(pressVal));
        Phone.idle(Duration.ofMinutes(2));
        assertEquals("---", text(pressVal));
        assertEquals("---", text(volVal));
    }

    @Test
    public void alarmInFrontIsAToastInBackgroundANotification() {
        Activity screen = open();
        pairSensor();
        sensor.advertise(0, 400, 30, 3.0);
        ShadowLooper.idleMainLooper();
        String alarm = screen.getString(pressAlarmText);
        // An alarm selects three views of the position: its pressure row, the wheel and the pair
        // button.
        assertTrue(screen.findViewById(pressRow).isSelected());
        assertTrue(screen.findViewById(wheel).isSelected());
        assertTrue(screen.findViewById(pair).isSelected());
        assertTrue(Phone.played(screen, highSound));
        assertEquals(alarm, ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.notificationTexts().contains(alarm));

        // Stopping the only started screen puts the app in the background. Allowing overlays means
        // the banner is expected as well.
        controller.pause().stop();
        ShadowToast.reset();
        ShadowSettings.setCanDrawOverlays(true);
        sensor.advertise(0, 400, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertTrue(Phone.notificationTexts().contains(alarm));
        assertNull(ShadowToast.getLatestToast());
        ShadowWindowManagerImpl windowManager = Shadow.extract(Phone.app().getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        // The banner is the most recently added window, so the last entry in the list is read.
        assertEquals(alarm, ((TextView) windows.get(windows.size() - 1)).getText().toString());
    }

    @Test
    public void exitOpensTheStudyScreenAndSettingOpensSettings() {
        Activity screen = open();
        Phone.click(screen.findViewById(R.id.exit));
        // Exit starts the study screen that belongs to the same layout; setting starts
        // SettingsActivity.
        assertEquals(studyClass.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Phone.click(screen.findViewById(R.id.setting));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Back starts the home screen instead of finishing, so the monitor activity stays alive.
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeScanning() {
        // Revokes all four scan permissions that Phone.ready granted.
        shadowOf(Phone.app()).denyPermissions(Phone.SCAN_PERMISSIONS);
        Activity screen = open();
        // The foreground service does not start while permissions are missing.
        assertFalse(Phone.runStartedServices().contains(MyForegroundService.class));
        // one request at a time (Android drops a second one while the first is open): Bluetooth first
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A pair tap while the Bluetooth request is open sends no location request; the last code
        // is still 1.
        Phone.click(screen.findViewById(pair));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        // once Bluetooth is granted, location is asked, from the start's request and from a pair tap
        shadowOf(Phone.app()).grantPermissions(PermissionUtils.BLUETOOTH_PERMISSIONS);
        // Grant results of 0 are PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, PermissionUtils.BLUETOOTH_PERMISSIONS, new int[]{0, 0});
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertFalse(Phone.runStartedServices().contains(MyForegroundService.class));
        shadowOf(screen).clearNextStartedActivities();
        Phone.click(screen.findViewById(pair));
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        // The pair tap asks for location again rather than opening a pairing dialog.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(Phone.app()).grantPermissions(Phone.SCAN_PERMISSIONS);
        // With every scan permission granted, the foreground service finally starts.
        screen.onRequestPermissionsResult(2, Phone.SCAN_PERMISSIONS, new int[]{0, 0, 0, 0});
        assertTrue(Phone.runStartedServices().contains(MyForegroundService.class));
    }

    @Test
    public void permanentlyDeniedPermissionLeadsToTheAppSettings() {
        shadowOf(Phone.app()).denyPermissions(Phone.SCAN_PERMISSIONS);
        Activity screen = open();
        // -1 is PERMISSION_DENIED. A denied location result brings up PermissionUtils' settings
        // dialog.
        screen.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{-1});
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(screen).clearNextStartedActivities();
        // The positive button leads to this app's details page in system settings.
        Phone.click(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // With Bluetooth off, no scan starts, and the screen asks to enable Bluetooth with request
        // code 11.
        Phone.bluetooth(false);
        Activity screen = open();
        assertTrue(TpmsSensorStub.scans().isEmpty());
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(11, request.requestCode);

        Phone.bluetooth(true);
        // RESULT_OK with Bluetooth now on starts exactly one scan and keeps the process alive.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, TpmsSensorStub.scans().size());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Refusing to switch Bluetooth on kills the app's own process.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
