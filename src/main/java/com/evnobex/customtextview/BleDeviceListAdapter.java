/*
 * Lists scanned BLE devices from the shared scanResultLists, one row each with the device name, an
 * SSID field with suggestions from SSIDList, a password field and two buttons. The enter button
 * stores the row's device in SmartNeutralApplication.bleDevice and starts a connection through
 * BleService, binding it on first use. The send button connects with bleManager, enables notify
 * after a delay, then writes the SSID and password as one joined frame and watches notifications
 * for a success reply. Every row widget carries its list position as a tag, reset on each bind, so
 * click handlers look up the current device.
 */
package com.evnobex.customtextview;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnobex.R;
import com.evnobex.SmartNeutralApplication;
import com.evnobex.ble.callback.BleGattCallback;
import com.evnobex.ble.callback.BleNotifyCallback;
import com.evnobex.ble.callback.BleWriteCallback;
import com.evnobex.ble.data.BleDevice;
import com.evnobex.ble.exception.BleException;
import com.evnobex.ble.utils.BleConfigWiFiNet;
import com.evnobex.ble.utils.HexUtil;
import com.evnobex.customeditview.AutoCompleteEditView;
import com.evnobex.netmsg.BleService;
import com.evnobex.smartactivity.LoginActivity;

import java.nio.ByteBuffer;
import java.util.List;

public class BleDeviceListAdapter extends BaseAdapter {
    /**
     * Log tag, the runtime simple class name.
     */
    private final String TAG = getClass().getSimpleName();
    LayoutInflater inflater;//这是一个比较特殊的类，它编写显示布局
    //构造形参要传入最原始的父类对象Context
    Context context;
    public LoginActivity.WSTSmartMessageReceiver wstSmartMessageReceiver;

    public BleDeviceListAdapter(Context context) {
        //传入需要动态填充的Layout布局文件
        this.inflater= LayoutInflater.from(context);
        this.context=context;
    }

    @Override
    public int getCount() {
        // Count and items read the shared list directly. Each scan that changes the list gives
        // the ListView a new adapter, which drops the recycled rows of the old one.
        return SmartNeutralApplication.scanResultLists.size();
    }

    @Override
    public BleDevice getItem(int position) {
        // Reads the shared list live; position must be within its current size.
        return SmartNeutralApplication.scanResultLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row gets a holder stored as its tag; a recycled row reuses the holder, so
        // handlers and tags below are set again on every bind.
        if (convertView == null) {
            //每寻找一次，就进行一次布局填充
            convertView = inflater.inflate(R.layout.bledevice_item_multiple, null);
            holder = new ViewHolder(convertView,position);
            convertView.setTag(holder);//把View作为标签给保存了封装好并且外界提供getter方法
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The shown text is the prefix plus the name, so the checks for WOSTONPW below search this
        // label, not the device object.
        holder.NewbleName.setText("设备名:"+getItem(position).getName());

        //设备名点击事件
        holder.NewbleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tag set during the latest bind, not a captured position, so recycled
                // rows select the device they now show.
                int position = (Integer) v.getTag();
                SmartNeutralApplication.bleDevice = SmartNeutralApplication.scanResultLists.get(position);
                Toast.makeText(context, "当前设备:" + SmartNeutralApplication.bleDevice.getName() + ",Rssi信号值为:" + SmartNeutralApplication.bleDevice.getRssi(), Toast.LENGTH_SHORT).show();
            }
        });
        //每次绑定都刷新控件上标记的列表位置
        holder.WifiPassword.setTag(position);
        holder.ConfigSSID.setTag(position);
        holder.NewbleName.setTag(position);
        holder.GoMainBtn.setTag(position);
        holder.SendSSIDPasswordBtn.setTag(position);
        //进入检测按钮事件绑定
        holder.GoMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A name containing WOSTONPW marks a device in network configuration mode, which
                // this button refuses.
                if(holder.NewbleName.getText().toString().contains("WOSTONPW")){
                    Toast.makeText(v.getContext(), "设备在配网状态下无法进入检测", Toast.LENGTH_SHORT).show();
                    return;
                }
                int position = (Integer) v.getTag();
                SmartNeutralApplication.bleDevice = SmartNeutralApplication.scanResultLists.get(position);
                // Explicit intent to BleService; the service reads the device to use from
                // SmartNeutralApplication.bleDevice, set just above.
                Intent ConnectBleService = new Intent(context, BleService.class);
                // The first click binds, and connecting starts in onServiceConnected. Android does
                // not call it again for a bound connection, so later clicks use the kept binder.
                if (bleBinder != null) {
                    bleBinder.startConnect();
                } else {
                    context.bindService(ConnectBleService, BLEconnection, Context.BIND_AUTO_CREATE);
                }
                Toast.makeText(context, "正在链接:" + SmartNeutralApplication.bleDevice.getName() +
                        "信号值为:" + SmartNeutralApplication.bleDevice.getRssi(), Toast.LENGTH_SHORT).show();
            }
        });
        //发送SSID和密码事件绑定
        holder.SendSSIDPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    //获取SSID和Password
                    String SSID = holder.ConfigSSID.getText().toString();
                    String Password = holder.WifiPassword.getText().toString();
                    // Either field empty stops here with a toast before any connection is made.
                    if (SSID.equals("") || SSID == null || Password.equals("") || Password == null)
                    {
                        Toast.makeText(v.getContext(), "无线账号和密码不能为空谢谢合作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //只有处于配网状态的设备才能配网
                    if (!holder.NewbleName.getText().toString().contains("WOSTONPW")) {
                        Toast.makeText(v.getContext(), "请您在仪器、检测的情况下,按一下设置键,重新扫描设备,后再行配网,谢谢合作", Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    // Same tag lookup as the other handlers, so the connection targets the row's
                    // current device.
                    int position = (Integer) v.getTag();
                    SmartNeutralApplication.bleDevice = SmartNeutralApplication.scanResultLists.get(position);
                    // SmartNeutralApplication.bleDevice is replaced before connecting. The delayed
                    // notify and write below target the connected device.
                    SmartNeutralApplication.bleManager.connect(SmartNeutralApplication.bleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            Log.d(TAG, "onStartConnect: Ble链接");
                        }
                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            Log.d(TAG, "onConnectFail: ========================");
                        }
                        @Override
                        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            Log.d(TAG, "onConnectSuccess: 设备链接成功"+bleDevice.getName());
                            //连接成功后延时打开notify,再延时写入配网信息
                            final Handler handlerNotify=new Handler();
                            // Notify is enabled 102 ms after the connection succeeds.
                            handlerNotify.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SmartNeutralApplication.bleManager.notify(bleDevice, SmartNeutralApplication.ServiceUUid.toString(),
                                            SmartNeutralApplication.NotifyUUid.toString(), new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.d(TAG, "onNotifySuccess: ");
                                                    // The write is posted 103 ms after notify succeeds,
                                                    // so the device's reply can arrive through
                                                    // onCharacteristicChanged.
                                                    handlerNotify.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.d(TAG, "onConnectSuccess: 准备写入==============================配网信息");
                                                            //下面一次性写入数据
                                                            BleConfigWiFiNet bleConfigWiFiNet=new BleConfigWiFiNet();
                                                            try {
                                                                // Returns the configuration as a list of byte
                                                                // frames, in sending order.
                                                                final List<byte[]> data=bleConfigWiFiNet.getConfigSSIDAndPassword(SSID,Password);
                                                                final ConfigWiFiWriteCallback writeCallback=new ConfigWiFiWriteCallback(holder.SendSSIDPasswordBtn);
                                                                // The frames are concatenated in list order; frames
                                                                // of 20 and 12 bytes give one 32-byte buffer.
                                                                int count = 0;
                                                                for (byte[] item : data) {
                                                                    count += item.length;
                                                                }
                                                                ByteBuffer frameBuffer = ByteBuffer.allocate(count);
                                                                for (byte[] item : data) {
                                                                    frameBuffer.put(item);
                                                                }
                                                                // The buffer is filled exactly, so array() holds
                                                                // only frame bytes, sent in one write call whose
                                                                // progress reaches writeCallback.
                                                                SmartNeutralApplication.bleManager.write(bleDevice, SmartNeutralApplication.ServiceUUid.toString(), SmartNeutralApplication.WriteUUid.toString(), frameBuffer.array(),writeCallback);
                                                            }
                                                            catch (Exception e){
                                                                e.printStackTrace();
                                                                Toast.makeText(v.getContext(), "异常信息请联系管理员" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    },103);
                                                }
                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.d(TAG, "onNotifyFailure: " + exception.toString());
                                                }
                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // Only 14-byte notifications are checked; the last
                                                    // three bytes are compared from the end, so the
                                                    // frame must end with the characters e, s, s.
                                                    if(data.length==14) {
                                                        Log.d(TAG, "onCharacteristicChanged: "+data[data.length-1]+"=="+data[data.length-2]+"==="+data[data.length-3]);
                                                        if (data[data.length - 1] == 's' &&
                                                                data[data.length - 2] == 's' && data[data.length - 3] == 'e') {
                                                            ((Button) v.findViewById(R.id.ListVieew_ConfigWiFiSSIDPasswordBtn)).setText("WiFi设置成功");
                                                            // Once the success reply arrives, notifications from
                                                            // this characteristic are turned off.
                                                            SmartNeutralApplication.bleManager.stopNotify(bleDevice, SmartNeutralApplication.ServiceUUid.toString(),
                                                                    SmartNeutralApplication.NotifyUUid.toString());
                                                        }
                                                    }
                                                    // Every notification is logged in hex, whatever its
                                                    // length.
                                                    Log.d(TAG, "onCharacteristicChanged:"+"数据长度="+data.length+"部分数据"+HexUtil.formatHexString(data));
                                                }
                                            });
                                }
                            },102);

                        }
                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            Log.d(TAG, "onDisConnected: ===========================" + isActiveDisConnected);
                            SmartNeutralApplication.bleManager.getReConnectCount();
                        }
                    });
                } catch (Exception ex) {
                    // Exceptions thrown while starting the connection reach this toast, and those
                    // of building or writing the frame reach the same toast above. Other callback
                    // failures are only logged.
                    Toast.makeText(v.getContext(), "异常信息请联系管理员" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });//发送配网信息

        return convertView;
    }
    /**
     * Null until the first onServiceConnected; after that one binder serves every row and adapter
     * click.
     */
    BleService.ClientBinder bleBinder;
    /**
     * One connection object is shared by every row.
     */
    ServiceConnection BLEconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires BleService to return a ClientBinder from onBind; connecting starts
            // as soon as the binding is ready.
            bleBinder = (BleService.ClientBinder) service;
            bleBinder.startConnect();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: Ble断开操作==========================" + name);
        }
    };

    /**
     * Row widgets looked up once when a row is inflated, then reused while the row is recycled.
     */
    class ViewHolder {
        public TextView NewbleName;
        public EditText WifiPassword;
        public AutoCompleteEditView ConfigSSID;
        public Button SendSSIDPasswordBtn;
        public Button GoMainBtn;


        public ViewHolder(final View Device,int Position){
            this.ConfigSSID=Device.findViewById(R.id.ConifgWiFiSSID);
            // Each row gets its own suggestion adapter that reads SSIDList live on every call and
            // builds a new TextView per suggestion instead of reusing convertView.
            this.ConfigSSID.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return SmartNeutralApplication.SSIDList.size();
                }

                @Override
                public Object getItem(int position) {
                    return SmartNeutralApplication.SSIDList.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view=new TextView(context);
                    view.setText(SmartNeutralApplication.SSIDList.get(position));
                    return view;
                }
            });
            this.WifiPassword=Device.findViewById(R.id.ConifgWiFiPassword);
            this.NewbleName=Device.findViewById(R.id.NewbleName);
            // Position tags set here cover only the first bind; getView overwrites them on each
            // later bind.
            NewbleName.setTag(Position);
            this.SendSSIDPasswordBtn= Device.findViewById(R.id.ListVieew_ConfigWiFiSSIDPasswordBtn);
            this.GoMainBtn= Device.findViewById(R.id.ListVieew_GoMainBtn);
            GoMainBtn.setTag(Position);
            SendSSIDPasswordBtn.setTag(Position);
            // Watchers keep a reference to the holder so they can read the tag current at the time
            // of each edit.
            NewbleName.addTextChangedListener(new BleNameTextWatcher(this));
            ConfigSSID.setTag(Position);
            WifiPassword.setTag(Position);
            WifiPassword.addTextChangedListener(new PasswordTextWatcher(this));
        }
    }

    /**
     * On each name change, reads the row's tagged position and looks up that device in
     * scanResultLists.
     */
    class BleNameTextWatcher implements TextWatcher {
        public  ViewHolder mHolder;
        public BleNameTextWatcher(ViewHolder holder) {
            mHolder = holder;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int position_ViewTag=(Integer)mHolder.NewbleName.getTag();
            BleDevice scanResult=SmartNeutralApplication.scanResultLists.get(position_ViewTag);
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * On each password edit, reads the position tagged on the row's send button.
     */
    class PasswordTextWatcher implements TextWatcher {
        public  ViewHolder mHolder;
        public PasswordTextWatcher(ViewHolder holder) {
            mHolder = holder;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int position_ViewTag = (Integer)mHolder.SendSSIDPasswordBtn.getTag();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    /**
     * Reads the position tagged on the SSID field for each edit.
     */
    class SSIDTextWatcher implements TextWatcher {
        public  ViewHolder mHolder;
        public SSIDTextWatcher(ViewHolder holder) {
            mHolder = holder;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int position_ViewTag = (Integer)mHolder.ConfigSSID.getTag();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }



    /**
     * Write callback that logs progress and failures; it keeps the send button it was created for.
     */
    class ConfigWiFiWriteCallback extends BleWriteCallback{
        private  Button ButtonSuccess;
        public ConfigWiFiWriteCallback(Button button){
            ButtonSuccess=button;
        }
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            // 写入的数据含WiFi密码,只记录长度
            Log.d(TAG, "onWriteSuccess: =======================应该是写入成功了=============="+current+"total="+total+"justWrite====="+justWrite.length);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // Failures are only logged, so the button text stays unchanged.
            Log.d(TAG, "onWriteFailure: 应该是写入失败了====================================="+exception.toString());
        }
    }
}
