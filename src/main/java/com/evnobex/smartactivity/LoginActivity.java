package com.evnobex.smartactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evnobex.R;

/**
 * 登陆页面: the launcher. It leads to the device list (detection and Wi-Fi setup over BLE) and to
 * Wi-Fi setup over TCP.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    /**
     * 前往设备列表
     */
    public void OnGoDeviceList(View view) {
        startActivity(new Intent(this, DeviceListConfigActivity.class));
    }

    /**
     * 前往配网页面
     */
    public void OnGoConfigNet(View view) {
        startActivity(new Intent(this, ConfigNet.class));
    }

    /*
      登陆消息监听
     */
    public class WSTSmartMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getStringExtra("message"));
        }
    }
}
