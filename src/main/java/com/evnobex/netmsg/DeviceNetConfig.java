package com.evnobex.netmsg;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evnobex.SmartNeutralApplication;
import com.evnobex.smartactivity.ConfigNet;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a TCP connection to the device at SmartNeutralApplication.DeviceHost and DevicePort. Once
 * started it broadcasts the connection's status every second on WST.NetConfig.Content: "NetOK"
 * while connected, the error otherwise. Each hex frame broadcast on Send.NetConfig.WST is sent to
 * the device as bytes. All of it stops, and the socket closes, when the service is destroyed.
 */
public class DeviceNetConfig extends Service {
    private static final String TAG = "DeviceNetConfig";
    private static final long STATUS_PERIOD_MS = 1000;

    private final ClientBinder binder = new ClientBinder();
    private final TCPClient tcpClient = new TCPClient();
    /** Connects, reports and sends, one thing at a time, away from the main thread. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private boolean started;

    private final BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final byte[] frame = ConfigNet.hexToByteArray(intent.getStringExtra("message"));
            if (frame.length == 0) {
                return;
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tcpClient.send(frame);
                    } catch (IOException e) {
                        Log.d(TAG, "send failed: " + e);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ContextCompat.registerReceiver(this, sendReceiver, new IntentFilter("Send.NetConfig.WST"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(sendReceiver);
        worker.shutdownNow();
        tcpClient.close();
        super.onDestroy();
    }

    private void reportStatus() {
        String status;
        try {
            tcpClient.connect(SmartNeutralApplication.DeviceHost, SmartNeutralApplication.DevicePort);
            status = "NetOK";
        } catch (IOException e) {
            status = e.toString();
        }
        Intent intent = new Intent("WST.NetConfig.Content");
        intent.setPackage(getPackageName());
        intent.putExtra("message", status);
        sendBroadcast(intent);
    }

    public class ClientBinder extends Binder {

        /** Starts connecting and reporting; a second call while it runs changes nothing. */
        public synchronized void startConnect() {
            if (started) {
                return;
            }
            started = true;
            worker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    reportStatus();
                }
            }, 0, STATUS_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }
}
