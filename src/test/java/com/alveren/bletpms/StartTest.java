/*
 * Boots the app from the launch intent the manifest declares, draws that screen to a PNG, then
 * follows its four-tyre button into the monitor screen and draws that too. The monitor's first
 * start is then walked through in order: what it starts on its own, the Bluetooth permission
 * answer, the location request that follows, and the foreground service and enable request at the
 * end.
 */
package com.alveren.bletpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.alveren.bletpms.activity.FourTireActivity;
import com.alveren.bletpms.service.CheckConnService;
import com.alveren.bletpms.service.MyForegroundService;
import com.alveren.bletpms.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does (its launcher activity) and saves what shows to target/start.png;
 * then picks four tyres, saves the monitor screen to target/fourtire.png and checks that it sets itself up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensTheChosenLayoutWhichSetsItselfUp() throws Exception {
        Phone.resetLibraries();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the intent rather than named, so the test follows
        // whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcherClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
        screenshot(launcher, "start.png");

        Phone.click(launcher.findViewById(R.id.btn_four));
        // The button only queues an intent; the test builds the monitor itself from that same
        // intent, extras included.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FourTireActivity.class.getName(), next.getComponent().getClassName());
        Activity four = Robolectric.buildActivity(FourTireActivity.class, next).setup().get();
        for (int id : new int[]{R.id.lf_wheel, R.id.rf_wheel, R.id.lb_wheel, R.id.rb_wheel}) {
            assertTrue(four.findViewById(id).isShown());
        }
        screenshot(four, "fourtire.png");

        // a first start: it asks for the permissions and the battery whitelist, and checks connections
        List<String> asked = new ArrayList<>();
        // Drains every activity start queued so far, keeping only the actions.
        for (Intent i; (i = shadowOf(four).getNextStartedActivity()) != null; ) {
            asked.add(i.getAction());
        }
        assertTrue(asked.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        // Before any permission is granted, only the connection check service has been started.
        assertEquals(Arrays.asList(CheckConnService.class), Phone.runStartedServices());
        shadowOf(Phone.app()).grantPermissions(PermissionUtils.BLUETOOTH_PERMISSIONS);
        // Results are fed in the order the activity asks: request 1 for Bluetooth permissions,
        // whose grant (0 is PERMISSION_GRANTED) leads it to ask for fine location next.
        four.onRequestPermissionsResult(1, PermissionUtils.BLUETOOTH_PERMISSIONS, new int[]{0, 0});
        assertTrue(Arrays.asList(shadowOf(four).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(Phone.app()).grantPermissions(Phone.SCAN_PERMISSIONS);
        // Granting the scan permissions under request 2 is what starts the foreground service.
        four.onRequestPermissionsResult(2, Phone.SCAN_PERMISSIONS, new int[]{0, 0, 0, 0});
        assertEquals(Arrays.asList(MyForegroundService.class), Phone.runStartedServices());
        // with the permissions in place it asks to switch Bluetooth on, and hears the answer
        assertEquals(11, shadowOf(four).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Draws the whole window, decor included, into an ARGB bitmap and writes it as PNG under
     * target, which must already exist; the looper is idled first so layout and posted work are
     * done and the view has a size.
     */
    static void screenshot(Activity activity, String name) throws IOException {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
