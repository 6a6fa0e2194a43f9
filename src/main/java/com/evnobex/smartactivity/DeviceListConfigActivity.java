/*
 * Prepares Bluetooth and location, scans for nearby BLE devices and lists those whose name
 * contains WOSTON. onCreate configures the BleManager kept in SmartNeutralApplication.bleManager,
 * switches Bluetooth on, sets a 2500 ms scan timeout and registers a receiver for
 * com.servicecallback.content. The scan button checks location and permissions, refreshes the
 * static SSID list, then scans. Matching devices replace the contents of
 * SmartNeutralApplication.scanResultLists, and the list gets a new adapter. A second scan starts
 * from onActivityResult when the user comes back from location settings with location on. A
 * login-success broadcast opens MainSmartActivity in local mode.
 */
package com.evnobex.smartactivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnobex.R;
import com.evnobex.SmartNeutralApplication;
import com.evnobex.ble.BleManager;
import com.evnobex.ble.callback.BleScanCallback;
import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.scan.BleScanRuleConfig;
import com.evnobex.customtextview.BleDeviceListAdapter;
import com.evnobex.netmsg.Comon.WifiUtils;

import java.util.List;

/**
 * 设备列表配置界面
 */

public class DeviceListConfigActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private ListView bleDeviceListView;
    private Button ScanningButton;//扫描按钮
    private WSTSmartMessageReceiver wstSmartMessageReceiver;//开启服务器服务通知监听器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist_config);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //设备列表
        bleDeviceListView = findViewById(R.id.BleListView);
        ScanningButton = findViewById(R.id.BleScanning);

        // The manager is kept in a static application field, and every scan call below goes
        // through it; init is given the Application rather than this activity.
        SmartNeutralApplication.bleManager = BleManager.getInstance();
        SmartNeutralApplication.bleManager.init(this.getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(Integer.MAX_VALUE, 5000)
                .setOperateTimeout(5000);


        // Both branches call enableBluetooth, so Bluetooth is requested either way; the check only
        // changes the log line.
        boolean isBlueOpen = SmartNeutralApplication.bleManager.isBlueEnable();
        if (isBlueOpen) {
            SmartNeutralApplication.bleManager.enableBluetooth();
            Log.d(TAG, "isBlueEnable:========true");

        } else {
            Log.d(TAG, "isBlueEnable:========false");
            SmartNeutralApplication.bleManager.enableBluetooth();
        }

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(2500)              // 扫描超时时间
                .build();
        // The scan rule is set here, before any scan can run, because scans start only from the
        // button or on return from settings.
        SmartNeutralApplication.bleManager.initScanRule(scanRuleConfig);
        doRegisterReceiver();
    }


    private void doRegisterReceiver() {
        wstSmartMessageReceiver = new WSTSmartMessageReceiver();
        // Because the receiver is registered as not exported, only broadcasts from this app with
        // this action reach it.
        IntentFilter filter = new IntentFilter("com.servicecallback.content");
        ContextCompat.registerReceiver(this, wstSmartMessageReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(wstSmartMessageReceiver);
        super.onDestroy();
    }

    /**
     * 前往登陆页面
     */
    public void onGoLoginBtn(View view) {
        // Only closes this screen; whatever was below it in the back stack shows again.
        finish();
    }




    /*
      链接成功后监听事件
     */
    public class WSTSmartMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");//EXTRA_DATA
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            // Both phrases must appear in the message. Local mode is recorded both as the IsLocal
            // extra and through set_IsLocal, and this screen stays open beneath the main one.
            if (message.contains("登陆成功") &&
                    message.contains("Ble本地")) {
                Intent newsIntent = new Intent(DeviceListConfigActivity.this, MainSmartActivity.class);//跳转到主界面
                newsIntent.putExtra("IsLocal", "local");/*标记本地模式*/
                SmartNeutralApplication.set_IsLocal("local");
                DeviceListConfigActivity.this.startActivity(newsIntent);
            }
        }
    }

    /*系统定位*/
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

    /**
     * 判断系统定位是处于打开状态
     *
     * @param context
     * @return true 表示开启
     */
    public static final boolean isLocationEnable(Context context) {
        // Location counts as enabled when either the network provider or the GPS provider is on.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProvider || gpsProvider) return true;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location-settings request is handled here. REQUEST_BACK_LOCATION shares its
        // value 2, but permission answers go to onRequestPermissionsResult and never arrive here,
        // so the two do not collide.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            //定位开启了
            if (isLocationEnable(this)) {
                // Repeats the button's scan with the same WOSTON filter. ScanningButton is set in
                // onCreate, so it is there even when this activity was recreated meanwhile.
                SmartNeutralApplication.bleManager.scan(new BleScanCallback() {
                    @Override
                    public void onScanStarted(boolean success) {
                        Log.d(TAG, "onScanStarted: " + success);
                    }

                    @Override
                    public void onLeScan(BleDevice bleDevice) {
                        Log.d(TAG, "onScanning: " + bleDevice.getName() + "=============" + bleDevice.getRssi());
                    }

                    @Override
                    public void onScanning(BleDevice result) {
                        Log.d(TAG, "onScanning: " + result.getName() + "=============" + result.getRssi());
                    }

                    @Override
                    public void onScanFinished(List<BleDevice> scanResultList) {
                        Log.d(TAG, "onScanFinished: 一共扫描到" + scanResultList.size());
                        SmartNeutralApplication.scanResultLists.clear();
                        for (BleDevice scanResult : scanResultList) {
                            //蓝牙名称
                            if (scanResult.getName() != null && scanResult.getName().contains("WOSTON")) {
                                SmartNeutralApplication.scanResultLists.add(scanResult);
                            }

                        }
                        if (SmartNeutralApplication.scanResultLists.size() > 0 || bleDeviceListView.getAdapter() != null) {
                            bleDeviceListView.setAdapter(new BleDeviceListAdapter(DeviceListConfigActivity.this));
                        }
                        ScanningButton.setEnabled(true);
                        ScanningButton.setText("重新扫描");

                    }
                });
            } else {
                // Location was still off on return, so no scan is started here.
                Toast.makeText(this, "网络状态不佳,请检查...", 300).show();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /*请求精确与粗略位置权限*/
    private static final int REQUEST_CODE_LOCATION = 1;

    /*请求后台定位权限*/
    private static final int REQUEST_BACK_LOCATION = 2;

    /**
     * 按钮扫描
     */
    public void OnScanning(View view) {
        //判断定位是否处于打开状态
        if (!isLocationEnable(this)) {
            //定位未开启
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // No return follows, so the method goes on to the permission check and the scan below
            // while the settings screen opens. If location is then turned on, onActivityResult
            // scans a second time.
            startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
        }

        Log.i(TAG, "sdk < 28 Q" + Build.VERSION.SDK_INT + "============28");
        // API 28 and below, and API 30 and up, ask for fine and coarse location: from API 30 a
        // request that adds background location to them is refused. API 29 adds the background
        // permission, and the request uses REQUEST_BACK_LOCATION.
        if (android.os.Build.VERSION.SDK_INT <= 28 || android.os.Build.VERSION.SDK_INT >= 30) {
            Log.i(TAG, "sdk < 28 Q");
            // requestPermissions returns at once without waiting for the answer, so the scan below
            // starts whether or not access is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //定位精确位置
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_LOCATION);
            }
        } else {
            //sdk==29需要动态获取后台权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //无定位权限
                //需要定位精确位置和后台定位权限
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_BACK_LOCATION);
            }
        }

        // SSIDList is cleared and refilled with the non-blank SSIDs from a fresh Wi-Fi list. Any
        // failure only shows a toast, and the BLE scan still runs.
        try {
            //可用WiFi列表
            List<ScanResult> wifiList = new WifiUtils(this).getWifiList();//获取WiFi可用列表
            SmartNeutralApplication.SSIDList.clear();
            for (ScanResult scanResult : wifiList) {
                if (scanResult.SSID != null && !scanResult.SSID.equals("")) {
                    SmartNeutralApplication.SSIDList.add(scanResult.SSID);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "WiFi列表搜集失败...", Toast.LENGTH_SHORT).show();
        }

        // View.findViewById also matches the view itself, so this finds the button when the
        // clicked view is R.id.BleScanning.
        ScanningButton = view.findViewById(R.id.BleScanning);
        // The button stays disabled until onScanFinished enables it again and relabels it for a
        // rescan.
        ScanningButton.setEnabled(false);
        ScanningButton.setText("正在扫描.");
        SmartNeutralApplication.bleManager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d(TAG, "onScanStarted: " + success);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                Log.d(TAG, "onScanning: " + bleDevice.getName() + "=============" + bleDevice.getRssi());
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.d(TAG, "onScanning: " + result.getName() + "=============" + result.getRssi());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.d(TAG, "onScanFinished: 一共扫描到" + scanResultList.size());
                // scanResultLists is emptied on every finished scan and refilled only with devices
                // whose non-null name contains WOSTON, case-sensitively. For example, a scan that
                // finds WOSTON-01, a device with another name and an unnamed device keeps one
                // entry.
                SmartNeutralApplication.scanResultLists.clear();
                for (BleDevice scanResult : scanResultList) {
                    //蓝牙名称
                    if (scanResult.getName() != null && scanResult.getName().contains("WOSTON")) {
                        SmartNeutralApplication.scanResultLists.add(scanResult);
                    }

                }
                // A new adapter is set when a device matched or when the list already shows rows,
                // so that no row stays on screen for a device that the shared list no longer holds.
                if (SmartNeutralApplication.scanResultLists.size() > 0 || bleDeviceListView.getAdapter() != null) {
                    bleDeviceListView.setAdapter(new BleDeviceListAdapter(DeviceListConfigActivity.this));
                }
                ScanningButton.setEnabled(true);
                ScanningButton.setText("重新扫描");

            }
        });
    }


}
