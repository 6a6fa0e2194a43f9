/*
 * Collects a Wi-Fi name and password and passes them on as a hex frame for device network setup.
 * onCreate fills the name box with SSIDs from a Wi-Fi scan, registers a receiver for
 * WST.NetConfig.Content and binds DeviceNetConfig, whose binder is told to start connecting. Each
 * status broadcast sets IsSub. Only while IsSub is true does the submit button build the frame in
 * getStringHex and broadcast it as Send.NetConfig.WST. getSymbol appends a rotating run of dots so
 * that repeated status messages visibly change.
 */
package com.evnobex.smartactivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evnobex.R;
import com.evnobex.customeditview.AutoCompleteEditView;
import com.evnobex.netmsg.Comon.WifiUtils;
import com.evnobex.netmsg.DeviceNetConfig;
import com.evnobex.netmsg.TCPClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 配网页面
 */

public class ConfigNet extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private AutoCompleteEditView autoEditWiFiName;
    private EditText WiFiPasswordText;//WiFi密码
    private TextView DeviceNetState;//设备连接状态
    private List<String> mList = new ArrayList<>();

    private TCPClient tcpClient;//接收TC服务数据
    /**
     * Set only by WSTSmartMessageReceiver: true after a message containing NetOK, false after any
     * other. It starts false, so a submit before the first status is refused.
     */
    private boolean IsSub = false;//是否已经可以配网
    ServiceConnection tcpconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the bound service to return a DeviceNetConfig.ClientBinder, and
            // startConnect runs each time the connection is made.
            DeviceNetConfig.ClientBinder binder = (DeviceNetConfig.ClientBinder) service;
            binder.startConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: TCPClient断开操作==========================" + name);
        }
    };

    private int count = 0;

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_net_activity);

        autoEditWiFiName = findViewById(R.id.autoCompleteEditWiFiName);
        //密码输入框
        WiFiPasswordText = findViewById(R.id.WiFiPassword);
        DeviceNetState = findViewById(R.id.DeviceNetStateView);


        //可用WiFi列表
        List<ScanResult> wifiList = new WifiUtils(this).getWifiList();//获取WiFi可用列表
        // Blank or null SSIDs are skipped. A name seen from several access points is added once
        // per scan result, so it can repeat in the suggestions.
        for (ScanResult scanResult : wifiList) {
            if (scanResult.SSID != null && !scanResult.SSID.equals("")) {
                mList.add(scanResult.SSID);
            }
        }

        //填充数据
        autoEditWiFiName.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object getItem(int position) {
                return mList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = new TextView(ConfigNet.this);
                textView.setText(mList.get(position));
                return textView;
            }

        });

        // The receiver is registered before the service is bound, so a status sent once the
        // connection starts has a listener.
        doRegisterReceiver();//为了监听发现设备连接消息
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(wstSmartMessageReceiver);
        unregisterReceiver(wifiBroadcastReceiver);
        unbindService(tcpconnection);
        super.onDestroy();
    }

    /**
     * 提交配网信息
     */
    public void OnSubDeviceConfig(View view) {
        // If the last status was not NetOK, nothing is sent. The frame travels as a string in the
        // message extra of a broadcast that only this app receives. When both fields are empty,
        // getStringHex returns an empty string and that string is broadcast as is.
        if (IsSub) {//已经连接设备
            String mContentString = getStringHex();
            Toast.makeText(this, "正在配网请稍后...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction("Send.NetConfig.WST");
            intent.setPackage(getPackageName());
            intent.putExtra("message", mContentString);
            sendBroadcast(intent);
            Toast.makeText(this, "配网信息已经提交...", Toast.LENGTH_LONG).show();
        } else {//还没有连接好
            Toast.makeText(this, "设备还有没有链接好.请稍后...", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * 前往登陆页面
     */
    public void OnGoLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 生成16进制WiFi配网帧
     */
    private String getStringHex() {
        // Frame layout: seven fixed header bytes, the SSID as hex, 7F, the password as hex, 7F,
        // then 0D. Example: SSID ab with an empty password gives the header, then 6162, 7F, 7F,
        // 0D, so an empty field becomes two adjacent separators. The header is built before the
        // emptiness check, and that check returns early only when both fields are empty.
        StringBuffer mContenString = new StringBuffer();
        mContenString.append("77");//w:ASCII码
        mContenString.append("73");//s
        mContenString.append("74");//t
        mContenString.append("70");//p
        mContenString.append("34");
        mContenString.append("33");
        mContenString.append("7F");
        if (autoEditWiFiName.getText().toString().equals("") && WiFiPasswordText.getText().toString().equals("")) {
            return "";
        }
        String SSID = autoEditWiFiName.getText().toString();
        String Password = WiFiPasswordText.getText().toString();
        SSID = stringToHexString(SSID);
        mContenString.append(SSID);
        mContenString.append("7F");
        Password = stringToHexString(Password);
        mContenString.append(Password);
        mContenString.append("7F");
        mContenString.append("0D");
        return mContenString.toString();
    }


    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param s string
     * @return byte[]
     */
    public static byte[] hexToByteArray(String s) {
        // An odd-length string is left-padded with 0 so that every byte has two digits: ABC
        // becomes 0ABC and yields 0x0A, 0xBC. Non-hex characters make hexToByte throw
        // NumberFormatException.
        byte[] ret;
        if (s.length() % 2 == 1) {
            // 十六进制字符串的长度为单数
            ret = new byte[(s.length() + 1) / 2];
            s = "0" + s;
        } else {
            ret = new byte[s.length() / 2];
        }
        for (int i = 0; i < ret.length; i++) {
            ret[i] = hexToByte(s.substring(2 * i, 2 * i + 2));
        }
        return ret;
    }

    /**
     * Parses two hex digits into an int and narrows it to a byte, so values above 7F come out
     * negative: BC is 188 and becomes -68.
     */
    public static byte hexToByte(String hexString) {
        return (byte) Integer.parseInt(hexString, 16);
    }


    /**
     * Appends each UTF-8 byte of the string as two uppercase hex digits. For example, ab gives 6162
     * and é gives C3A9.
     */
    public static String stringToHexString(String strPart) {
        String hexString = "";
        byte[] bytes = strPart.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int ch = bytes[i] & 0xFF;
            String strHex = String.format("%02X", ch);
            hexString = hexString + strHex;
        }
        return hexString;
    }

    private WSTSmartMessageReceiver wstSmartMessageReceiver;//连接接收器
    private WIFIBroadcastReceiver wifiBroadcastReceiver;


    /**
     * 注册监听连接服务器通知
     */
    private void doRegisterReceiver() {
        wstSmartMessageReceiver = new WSTSmartMessageReceiver();
        IntentFilter filter = new IntentFilter("WST.NetConfig.Content");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(ConfigNet.this, wstSmartMessageReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        wifiBroadcastReceiver = new WIFIBroadcastReceiver();
        ContextCompat.registerReceiver(ConfigNet.this, wifiBroadcastReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        //注册连接TCP进程
        Intent configIntent = new Intent(this, DeviceNetConfig.class);
        bindService(configIntent, tcpconnection, BIND_AUTO_CREATE);
    }

    //连接信息广播器
    private class WSTSmartMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Any message without NetOK, including an error text, marks the device as not ready
            // and turns the status red.
            if (message.contains("NetOK")) {
                DeviceNetState.setText("设备链接就绪请提交配网" + getSymbol());
                DeviceNetState.setTextColor(Color.WHITE);
                IsSub = true;
            } else {
                DeviceNetState.setText("无法链接设备请稍后" + getSymbol());
                DeviceNetState.setTextColor(Color.RED);
                IsSub = false;
            }
        }
    }

    /**
     * 点支持动态化
     * 0,1,2,3,
     */
    private String getSymbol() {
        // Returns the dots for the current count, then advances it. Successive calls give empty,
        // one, two and three dots, then wrap, because a count that reaches 4 is reset to 0 in the
        // same branch.
        if (count == 0) {
            count++;
            if (count > 3) count = 0;
            return "";
        } else if (count == 1) {
            count++;
            if (count > 3) count = 0;
            return ".";
        } else if (count == 2) {
            count++;
            if (count > 3) count = 0;
            return "..";
        } else if (count == 3) {
            count++;
            if (count > 3) count = 0;
            return "...";
        }
        return "";
    }


    /**
     * 监听WiFi连接状态与成功
     */
    private class WIFIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every action except NETWORK_STATE_CHANGED_ACTION and only logs whether the
            // new NetworkInfo state is CONNECTED; it changes no field.
            if (intent == null || !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            Log.e("======", "NETWORK_STATE_CHANGED_ACTION");
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                return;
            }
            boolean isConnect = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            Log.e("======", "isConnect=" + isConnect);
            //isConnect为true时是WiFi连接 false WiFi断开
        }
    }
}
