/*
 * Robolectric tests of Wi-Fi setup over TCP, where ConfigNet works with the DeviceNetConfig
 * service, which connects to a WostonTcpDevice on 127.0.0.1. setUp points
 * SmartNeutralApplication's host and port at that device, seeds two Wi-Fi scan results and
 * registers the service. tearDown destroys the service, which closes its socket, then closes the
 * device. The tests cover the ready and failed status, submitting the SSID and password, the back
 * button and the hex frame helpers.
 */
package com.evnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evnobex.netmsg.DeviceNetConfig;
import com.evnobex.smartactivity.ConfigNet;
import com.evnobex.smartactivity.LoginActivity;
import com.evnobex.stubs.ServiceHost;
import com.evnobex.stubs.WostonTcpDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Wi-Fi setup over TCP, through ConfigNet and DeviceNetConfig, against a stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ConfigNetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WostonTcpDevice device;
    private ServiceController<DeviceNetConfig> service;
    private ConfigNet screen;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        device = new WostonTcpDevice();
        SmartNeutralApplication.DeviceHost = "127.0.0.1";
        SmartNeutralApplication.DevicePort = device.port();
        // These scan results feed the SSID suggestions, where item 1 is Office.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "", -40, 2412),
                ShadowScanResult.newInstance("Office", "aa:aa:aa:aa:aa:03", "", -60, 5180)));
        service = ServiceHost.register(DeviceNetConfig.class);
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        device.close();
    }

    private void open() {
        screen = Robolectric.buildActivity(ConfigNet.class).setup().get();
        status = screen.findViewById(R.id.DeviceNetStateView);
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so broadcasts sent from
     * the service's worker thread reach the screen, and fails on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void submit() {
        Views.withText(screen.getWindow().getDecorView(), "提交配网").performClick();
    }

    @Test
    public void withTheDeviceUpSubmitDeliversTheSsidAndPassword() throws Exception {
        open();
        // The status first shows the ready text in white, and a later status report is expected to
        // add a trailing dot.
        waitFor(() -> status.getText().toString().equals("设备链接就绪请提交配网"));
        assertEquals(Color.WHITE, status.getCurrentTextColor());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        waitFor(() -> status.getText().toString().equals("设备链接就绪请提交配网."));

        submit();
        EditText ssid = screen.findViewById(R.id.autoCompleteEditWiFiName);
        ssid.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals("Office", ssid.getText().toString());
        ((EditText) screen.findViewById(R.id.WiFiPassword)).setText("secret123");
        submit();
        assertEquals("配网信息已经提交...", ShadowToast.getTextOfLatestToast());
        // The frame arrives on the service's worker thread, and the extra 100 ms lets a duplicate
        // frame show up before checking that exactly one was received.
        waitFor(() -> !device.received.isEmpty());
        Thread.sleep(100);
        assertEquals(1, device.received.size());
        assertArrayEquals(new String[]{"Office", "secret123"}, device.received.get(0));
        // Each Send.NetConfig.WST broadcast must name this package, because DeviceNetConfig
        // registers its receiver as not exported.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> "Send.NetConfig.WST".equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
    }

    @Test
    public void withNoDeviceTheStatusTurnsRedAndSubmitIsRefused() throws Exception {
        // Closing the device first leaves nothing listening on the port, so every connect attempt
        // fails and the status turns red.
        device.close();
        open();
        waitFor(() -> status.getText().toString().startsWith("无法链接设备请稍后"));
        assertEquals(Color.RED, status.getCurrentTextColor());
        submit();
        assertEquals("设备还有没有链接好.请稍后...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goLoginOpensLoginAndClosesTheScreen() {
        open();
        Views.withText(screen.getWindow().getDecorView(), "返回").performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void frameRules() {
        // stringToHexString hex-encodes the UTF-8 bytes in upper case, so tab is 09 and é is the
        // two bytes C3 A9.
        assertEquals("6162", ConfigNet.stringToHexString("ab"));
        assertEquals("09C3A9", ConfigNet.stringToHexString("\té"));
        // An odd-length string reads as if a leading zero were added, so ABC gives 0A BC, and an
        // empty string gives an empty array, which DeviceNetConfig drops without sending.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ConfigNet.hexToByteArray("ABC"));
        assertArrayEquals(new byte[]{0x77, 0x7F, 0x0D}, ConfigNet.hexToByteArray("777F0D"));
        assertArrayEquals(new byte[0], ConfigNet.hexToByteArray(""));
    }
}
