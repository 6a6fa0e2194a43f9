package com.evnobex.smartactivity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnobex.SmartNeutralApplication;

/**
 * 检测主界面: shows the device that the detection is connected to, and whether it is local.
 */
public class MainSmartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView deviceView = new TextView(this);
        deviceView.setTextSize(20);
        String mode = "local".equals(getIntent().getStringExtra("IsLocal")) ? "本地模式" : "远程模式";
        deviceView.setText("当前设备:" + SmartNeutralApplication.bleDevice.getName() + "\n" + mode);
        setContentView(deviceView);
    }
}
