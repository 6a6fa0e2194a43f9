/*
 * Robolectric tests of DeviceListConfigActivity: BLE scanning, the device rows, entering
 * detection, Wi-Fi setup over BLE and SSID suggestions. setUp clears the shared scan and SSID
 * lists, creates four WostonBleDevice instances, seeds three Wi-Fi scan results, one with an empty
 * SSID, turns location on, registers BleService and starts the screen. The tests expect only the
 * two WOSTON devices to be listed, the WOSTONPW row to act as a device in configuration mode and
 * the other as a normal one. They also check that frames and connections reach only the right
 * device.
 */
package com.evnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnobex.customtextview.AutoScaleTextView;
import com.evnobex.netmsg.BleService;
import com.evnobex.smartactivity.DeviceListConfigActivity;
import com.evnobex.smartactivity.MainSmartActivity;
import com.evnobex.stubs.ServiceHost;
import com.evnobex.stubs.WostonBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The device list's scan, selection, detection, Wi-Fi setup over BLE and SSID suggestions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WostonBleDevice woston01;
    private WostonBleDevice wostonPw02;
    private ActivityController<DeviceListConfigActivity> controller;
    private DeviceListConfigActivity screen;

    @Before
    public void setUp() {
        // Both lists are static on SmartNeutralApplication and outlive each test, so they are
        // emptied before the screen fills them again.
        SmartNeutralApplication.scanResultLists.clear();
        SmartNeutralApplication.SSIDList.clear();
        woston01 = new WostonBleDevice("WOSTON-01", "00:11:22:33:44:01", -58);
        wostonPw02 = new WostonBleDevice("WOSTONPW-02", "00:11:22:33:44:02", -61);
        new WostonBleDevice("Speaker", "00:11:22:33:44:03", -70);
        // This unnamed device and Speaker are expected to stay out of the list, which shows only
        // the two WOSTON names.
        new WostonBleDevice(null, "00:11:22:33:44:04", -80);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "", -40, 2412),
                ShadowScanResult.newInstance("", "aa:aa:aa:aa:aa:02", "", -50, 2412),
                ShadowScanResult.newInstance("Office", "aa:aa:aa:aa:aa:03", "", -60, 5180)));
        setLocation(true);
        ServiceHost.register(BleService.class);
        controller = Robolectric.buildActivity(DeviceListConfigActivity.class).setup();
        screen = controller.get();
    }

    private void setLocation(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private Button scanButton() {
        return screen.findViewById(R.id.BleScanning);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans, idles 2.5 s so the scan ends and the rows are built, then clears started activities
     * so later checks see only intents fired from the row.
     */
    private View scanAndGetRow(int position) {
        scanButton().performClick();
        idleFor(2500);
        shadowOf(app).clearNextStartedActivities();
        return ((ListView) screen.findViewById(R.id.BleListView)).getChildAt(position);
    }

    @Test
    public void scanListsTheWostonDevicesAndRefillsTheSsids() {
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(bluetooth.isEnabled());
        scanButton().performClick();
        // At 2.4 s the scan still runs and the button shows the scanning text; 100 ms later it has
        // ended, is enabled again and shows the rescan text.
        idleFor(2400);
        assertEquals("正在扫描.", scanButton().getText().toString());
        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        idleFor(100);
        assertEquals("重新扫描", scanButton().getText().toString());
        assertTrue(scanButton().isEnabled());
        // The empty SSID is dropped, leaving Home and Office in scan order.
        assertEquals(Arrays.asList("Home", "Office"), SmartNeutralApplication.SSIDList);
        ListView list = screen.findViewById(R.id.BleListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("设备名:WOSTON-01", ((TextView) list.getChildAt(0).findViewById(R.id.NewbleName)).getText().toString());
        assertEquals("设备名:WOSTONPW-02", ((TextView) list.getChildAt(1).findViewById(R.id.NewbleName)).getText().toString());

        ((Set<?>) ReflectionHelpers.getField(shadowOf(bluetooth.getBluetoothLeScanner()), "scanResults")).clear();
        scanButton().performClick();
        idleFor(2500);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void returnFromLocationSettingsScansAgainOnlyWithLocationOn() {
        // All location permissions are granted, so only the providers' on or off state decides the
        // flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        setLocation(false);
        // With location off, the scan button opens the location source settings instead of
        // scanning.
        scanButton().performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        idleFor(2500);
        SmartNeutralApplication.scanResultLists.clear();
        // The screen is recreated while settings are shown, so the result reaches a new instance,
        // and scanResultLists was cleared first so only a scan after the return can refill it.
        screen = controller.recreate().get();

        // Returning with location still off shows the poor-network toast and lists nothing; once
        // location is on, the same return starts a scan that finds the two devices.
        shadowOf(screen).receiveResult(settings, 0, null);
        idleFor(2500);
        assertEquals("网络状态不佳,请检查...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SmartNeutralApplication.scanResultLists.size());

        setLocation(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        idleFor(2500);
        assertEquals(2, SmartNeutralApplication.scanResultLists.size());
        assertEquals("重新扫描", scanButton().getText().toString());
    }

    @Test
    public void tappingANameSelectsThatDevice() {
        scanAndGetRow(1).findViewById(R.id.NewbleName).performClick();
        // Tapping the name in row 1 stores that device in SmartNeutralApplication.bleDevice, which
        // BleService later connects to.
        assertEquals(wostonPw02.device, SmartNeutralApplication.bleDevice.getDevice());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前设备:WOSTONPW-02"));
    }

    @Test
    public void enterDetectionOpensTheMainScreenInLocalModeExceptInConfigurationMode() {
        View configRow = scanAndGetRow(1);
        // The WOSTONPW row is refused with a toast, no BLE connection and no started activity.
        configRow.findViewById(R.id.ListVieew_GoMainBtn).performClick();
        idleFor(100);
        assertEquals("设备在配网状态下无法进入检测", ShadowToast.getTextOfLatestToast());
        assertEquals(0, wostonPw02.connections);
        assertNull(shadowOf(app).getNextStartedActivity());

        ((ListView) screen.findViewById(R.id.BleListView)).getChildAt(0)
                .findViewById(R.id.ListVieew_GoMainBtn).performClick();
        // Row 0 connects once through BleService and opens MainSmartActivity with IsLocal set to
        // local.
        idleFor(100);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainSmartActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("local", main.getStringExtra("IsLocal"));
        assertEquals(1, woston01.connections);
    }

    @Test
    public void wifiSetupSendsTheFrameToADeviceInConfigurationMode() {
        View row = scanAndGetRow(1);
        Button send = row.findViewById(R.id.ListVieew_ConfigWiFiSSIDPasswordBtn);
        ((EditText) row.findViewById(R.id.ConifgWiFiSSID)).setText("HomeNet");
        // With the password still empty, the request is refused with a toast before any BLE
        // traffic.
        send.performClick();
        assertEquals("无线账号和密码不能为空谢谢合作", ShadowToast.getTextOfLatestToast());

        ((EditText) row.findViewById(R.id.ConifgWiFiPassword)).setText("secret123");
        send.performClick();
        // After one second the configuration-mode device has received the SSID and password
        // exactly once, and the button text reports success.
        idleFor(1000);
        assertEquals(1, wostonPw02.received.size());
        assertArrayEquals(new String[]{"HomeNet", "secret123"}, wostonPw02.received.get(0));
        assertEquals("WiFi设置成功", send.getText().toString());

        View normalRow = ((ListView) screen.findViewById(R.id.BleListView)).getChildAt(0);
        ((EditText) normalRow.findViewById(R.id.ConifgWiFiSSID)).setText("HomeNet");
        ((EditText) normalRow.findViewById(R.id.ConifgWiFiPassword)).setText("secret123");
        // The same input on the normal device's row only shows an instruction toast and never
        // connects to it.
        normalRow.findViewById(R.id.ListVieew_ConfigWiFiSSIDPasswordBtn).performClick();
        idleFor(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请您在仪器"));
        assertEquals(0, woston01.connections);
    }

    @Test
    @Config(qualifiers = "h900dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongDeviceNameShrinksToFitTheRowAndAShortOneKeepsItsSize() {
        new WostonBleDevice("WOSTON-ABCDEFGHIJKLMNOPQRSTUVWXYZ", "00:11:22:33:44:05", -50);
        TextView longName = scanAndGetRow(2).findViewById(R.id.NewbleName);
        TextView shortName = ((ListView) screen.findViewById(R.id.BleListView)).getChildAt(0).findViewById(R.id.NewbleName);
        // The name is styled at 20, which the xhdpi density of 2 turns into 40 px, the size a
        // short name keeps.
        float styled = 20 * 2;
        assertEquals(styled, shortName.getTextSize(), 0);
        assertTrue(longName.getTextSize() < styled);
        // Measures the shrunk name at its final size to confirm it fits inside the view's width.
        TextPaint paint = new TextPaint();
        paint.setTextSize(longName.getTextSize());
        assertTrue(paint.measureText(longName.getText().toString()) < longName.getWidth());

        AutoScaleTextView inCode = new AutoScaleTextView(screen);
        inCode.setText("WOSTON-01");
        float size = inCode.getTextSize();
        // Laying out a short name in 600 px leaves its size unchanged, and dip2px(10) at density 2
        // gives 20.
        inCode.layout(0, 0, 600, 100);
        assertEquals(size, inCode.getTextSize(), 0);
        assertEquals(20, new AutoScaleTextView(screen, null, 0).dip2px(10));
    }

    @Test
    public void choosingASuggestionFillsTheSsidField() {
        EditText ssid = scanAndGetRow(0).findViewById(R.id.ConifgWiFiSSID);
        ssid.performClick();
        // Item 1 of the suggestions is Office, since the empty SSID was dropped and Home comes
        // first.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals("Office", ssid.getText().toString());
    }
}
