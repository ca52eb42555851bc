/*
 * Drives the settings screen over a four-tyre monitor that already shows one reading, then checks
 * what the monitor shows once it returns. setUp pairs the left front wheel with a stub sensor,
 * sends it 250 kPa at 30 °C, stops the monitor and opens settings on top; backToMonitor resumes
 * the monitor so it picks up whatever settings changed.
 */
package com.alveren.bletpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.alveren.bletpms.activity.FourTireActivity;
import com.alveren.bletpms.activity.SettingsActivity;
import com.alveren.bletpms.stubs.TpmsSensorStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, and what the monitor screens make of it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final TpmsSensorStub sensor = new TpmsSensorStub(TpmsSensorStub.validMac(7));
    private ActivityController<FourTireActivity> monitor;
    private Activity settings;

    @Before
    public void setUp() {
        Phone.ready();
        monitor = Robolectric.buildActivity(FourTireActivity.class).setup();
        Phone.runStartedServices();
        // Pairing the left front wheel first makes this sensor's later advertisements land on the
        // lf views the tests read.
        Phone.click(monitor.get().findViewById(R.id.btn_lfPair));
        // State 0 is a normal reading; 250 kPa, 30 °C and 3.0 V is the baseline every test
        // converts or compares against.
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        // Stopping the monitor mimics settings opening over it, so the later restart goes through
        // the resume path.
        monitor.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String monitorText(int id) {
        return ((TextView) monitor.get().findViewById(id)).getText().toString();
    }

    private void backToMonitor() {
        monitor.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenUnitsShowOnTheMonitorScreen() {
        // From 250 kPa the monitor should show 250 × 0.14504 ≈ 36.26, rounded to 36.3 psi, and
        // from 30 °C it should show 30 × 9/5 + 32 = 86 °F.
        Phone.click(settings.findViewById(R.id.rb_psi));
        Phone.click(settings.findViewById(R.id.rb_f));
        backToMonitor();
        assertEquals("psi", monitorText(R.id.tv_lfPressUnit));
        assertEquals("°F", monitorText(R.id.tv_rbTempUnit));
        assertEquals("36.3", monitorText(R.id.tv_lfPressVal));
        assertEquals("86", monitorText(R.id.tv_lfTempVal));

        // Bar is shown with two decimals: 250 kPa / 100 = 2.50.
        Phone.click(settings.findViewById(R.id.rb_bar));
        backToMonitor();
        assertEquals("bar", monitorText(R.id.tv_lfPressUnit));
        assertEquals("2.50", monitorText(R.id.tv_lfPressVal));
    }

    @Test
    public void loweredHighPressureLimitRaisesTheAlarm() {
        ((EditText) settings.findViewById(R.id.et_high_psi)).setText("30");
        // The 30 psi high limit sits below the 36.3 psi reading, so the same advertisement must
        // now trip the left front alarm.
        Phone.click(settings.findViewById(R.id.btn_save));
        backToMonitor();
        // Clearing toasts first lets the assertion see only one raised by this advertisement.
        ShadowToast.reset();
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertTrue(monitor.get().findViewById(R.id.ll_lfPress).isSelected());
        assertEquals(monitor.get().getString(R.string.lfAlarm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLimitIsRefusedAndNothingIsSaved() {
        ((EditText) settings.findViewById(R.id.et_high_psi)).setText("30");
        ((EditText) settings.findViewById(R.id.et_low_psi)).setText("");
        // One empty field rejects the whole save, so the valid 30 psi high limit must not be
        // stored either.
        Phone.click(settings.findViewById(R.id.btn_save));
        assertEquals(settings.getString(R.string.limit_invalid), ShadowToast.getTextOfLatestToast());
        backToMonitor();
        sensor.advertise(0, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertFalse(monitor.get().findViewById(R.id.ll_lfPress).isSelected());
        Activity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A freshly opened settings screen still reads 26 for the low limit, so nothing reached
        // storage.
        assertEquals("26", ((EditText) reopened.findViewById(R.id.et_low_psi)).getText().toString());
    }

    @Test
    public void switchingToEnglishRecreatesOpenScreensInEnglish() {
        FourTireActivity before = monitor.get();
        // Choosing English recreates the monitor at once, though it is stopped, so the controller
        // now holds a new instance.
        Phone.click(settings.findViewById(R.id.rb_en));
        assertNotSame(before, monitor.get());
        backToMonitor();
        assertEquals("Settings", monitorText(R.id.setting));
        // State 1 is a leak, which the monitor reports with a toast in the new language.
        sensor.advertise(1, 250, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals("Left front tyre leaking", ShadowToast.getTextOfLatestToast());
    }
}
