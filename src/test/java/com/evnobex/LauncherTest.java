/*
 * Starts the activity the manifest names as launcher, through StartApp.startLauncher, and checks
 * that its two buttons open DeviceListConfigActivity and ConfigNet.
 */
package com.evnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.evnobex.smartactivity.ConfigNet;
import com.evnobex.smartactivity.DeviceListConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheDeviceListAndWifiSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test app must be SmartNeutralApplication, whose static fields the screens share.
        assertTrue(app instanceof SmartNeutralApplication);
        Activity screen = StartApp.startLauncher(app);

        // getNextStartedActivity consumes the intent it returns, so the second check sees only the
        // intent from the WiFi setup button.
        Views.withText(screen.getWindow().getDecorView(), "蓝牙设备列表").performClick();
        assertEquals(DeviceListConfigActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Views.withText(screen.getWindow().getDecorView(), "WiFi配网").performClick();
        assertEquals(ConfigNet.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
