/*
 * Manages a BLE GATT connection directly through the Android Bluetooth API, to the device whose
 * address arrives in the "bleAdress" extra of a start intent. A "com.by.ble.action.connect"
 * broadcast opens the connection. The GATT callback then discovers services and enables
 * notifications by writing the notify characteristic's descriptors. A successful descriptor write
 * marks the application connected, broadcasts success and, 200 ms later, broadcasts a write action
 * carrying a fixed command. Notifications are rebroadcast as "com.by.ble.action.read.success", and
 * write and ask-state broadcasts go to the write characteristic without response. mBluetoothGatt
 * and isServiceConnected are shared by the receiver, the callbacks and startSend, and a failed
 * status or a disconnect closes the client and reconnects at once.
 */
package com.by.happypig.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.by.happypig.activity.BaseApplication;
import com.by.happypig.utils.CHexConver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleService extends Service {

    /**
     * Only replaced when a start intent carries the extra. A restart with a null intent keeps the
     * previous device.
     */
    private String mBleAdress;
    private BluetoothDevice mDevice;
    private BaseApplication baseApplication;
    /**
     * True between a connected state or successful service discovery and a failure, disconnect or
     * close. startSend refuses to write while it is false.
     */
    private boolean isServiceConnected;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    final UUID UUID_SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    final UUID UUID_WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");//write
    final UUID UUID_NOTIFICATION = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");//notify
    /**
     * Built once from a hex string and sent whenever the ask-state broadcast arrives.
     */
    byte[] askState = CHexConver.hexToByteArray("1203");
    private Timer timer = new Timer();
    /**
     * When run, reconnects if either the connection flag is clear or there is no GATT client.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!isServiceConnected || mBluetoothGatt == null) {
                Log.e(TAG, "run: 重新连接");
                bleConnect();
            }
        }

    };
    /**
     * Message 0 does not write directly. It broadcasts a write action, so the bytes reach
     * startSend through this service's own receiver like any other write request.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    byte[] doSelfCheckCmd = CHexConver.hexStr2Bytes("0a01");
                    Log.e(TAG, "handleMessage: 校验");
                    Intent intent1 = new Intent("com.by.ble.action.write");
                    intent1.putExtra("text", doSelfCheckCmd);
                    sendBroadcast(intent1);
                    break;
            }
        }
    };
    private String TAG = "BleService";

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // mBluetoothAdapter stays null if the system has no Bluetooth service, and
            // onStartCommand depends on it.
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.by.ble.action.connect":
                            Log.e(TAG, "onReceive: BLE_CONNECT");
                            bleConnect();
                            break;
                        case "com.by.happydog.action.ask.state":
                            //发送询问状态码
                            Log.e(TAG, "发送询问状态码");
                            startSend(askState);
                            break;
                        case "com.by.ble.action.read":
                            break;
                        case "com.by.ble.action.write":
                            byte[] write = intent.getByteArrayExtra("text");
                            // Unlike the other service, this path logs and sends the "text" extra
                            // without checking it for null.
                            Log.e("sendData", "bytes = " + CHexConver.bytesToHex(write));
                            startSend(write);
                            break;
                        case "com.by.ble.action.disconnect":
                            // Disconnects and releases the client and drops the reference, so a
                            // later bleConnect starts fresh.
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                            break;
                        case "com.by.ble.action.close":
                            bleClose();
                            break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.connect");
        intentFilter.addAction("com.by.happydog.action.ask.state");
        intentFilter.addAction("com.by.ble.action.read");
        intentFilter.addAction("com.by.ble.action.write");
        intentFilter.addAction("com.by.ble.action.disconnect");
        intentFilter.addAction("com.by.ble.action.close");
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    /**
     * Closes the client without a disconnect call and clears the connection flag, only when a
     * client exists.
     */
    private void bleClose() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            isServiceConnected = false;
        }
    }


    private BroadcastReceiver broadcastReceiver;


    private BluetoothGatt mBluetoothGatt;
    // 主要用于获取连接状态的返回，服务的回调，以及特征的读，写，通知的回调
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange: onConnectionStateChange");
            // Any non-success status counts as a failure whatever newState is. Both the callback's
            // client and the stored one are released, then a new connection to the same device
            // starts at once with autoConnect false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BaseApplication.getInstance().setConnect(false);
                BaseApplication.getInstance().setBleConnected(false);
                isServiceConnected = false;
                Intent intent_failed = new Intent("com.by.ble.action.connect.failed");
                sendBroadcast(intent_failed);

                if (gatt != null) {
                    gatt.close();
                }
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                if (mDevice != null) {
                    mBluetoothGatt = mDevice.connectGatt(BleService.this, false, mGattCallback);
                }
                return;
            }
            // Service discovery is asynchronous. Sends stay blocked by the flag only until this
            // point, since isServiceConnected is set before discovery finishes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isServiceConnected = true;
                //启动服务发现线程，这里是异步的线程，发现服务之后，系统会调用onServicesDiscovered回调
                mBluetoothGatt.discoverServices();
                BaseApplication.getInstance().setConnect(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "BleService:state = BluetoothProfile.STATE_DISCONNECTED");
                isServiceConnected = false;
                Intent intent_failed = new Intent("com.by.ble.action.connect.failed");
                sendBroadcast(intent_failed);
                BaseApplication.getInstance().setConnect(false);
                BaseApplication.getInstance().setBleConnected(false);
                Log.d(TAG, "onConnectionStateChange: 断开");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                if (gatt != null) {
                    gatt.close();
                }
                if (mDevice != null) {
                    mBluetoothGatt = mDevice.connectGatt(BleService.this, false, mGattCallback);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isServiceConnected = true;
                if (mBluetoothGatt != null && isServiceConnected) {
                    BluetoothGattService mService = mBluetoothGatt.getService(UUID_SERVICE);
                    if (mService != null) {
                        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID_NOTIFICATION);
                        //设置为通知
                        boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                        if (isEnableNotification) {
                            List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                            for (BluetoothGattDescriptor descriptor : list) {
                                boolean isWrite = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                if (isWrite) {
                                    mBluetoothGatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "read value: " + characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only a successful descriptor write completes the connection; a failed one leaves the
            // application flags unchanged.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            baseApplication = BaseApplication.getInstance();
            baseApplication.setConnect(true);
            baseApplication.setBleConnected(true);
            Log.d(TAG, "onDescriptorWrite: 设置成功");
            // The fixed command goes out 200 ms later through message 0, after the success
            // broadcast below has been sent.
            mHandler.sendEmptyMessageDelayed(0, 200);
            Intent intent_success = new Intent("com.by.ble.action.connect.success");
            sendBroadcast(intent_success);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead: ");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // After every characteristic write, notifications are enabled on that characteristic
            // and a read is requested. The read result is only logged in onCharacteristicRead.
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            mBluetoothGatt.readCharacteristic(characteristic);
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the Binder callback thread and forwarded as raw bytes in the
            // "read" extra.
            final byte[] data = characteristic.getValue();
            final String value = CHexConver.bytesToHex(data);
            Log.e(TAG, "device msg = " + value);
            Intent intent = new Intent("com.by.ble.action.read.success");
            intent.putExtra("read", data);
            sendBroadcast(intent);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mBleAdress = intent.getStringExtra("bleAdress");
            if (mBleAdress != null) {
                // getRemoteDevice throws IllegalArgumentException for a malformed address. This
                // only resolves the device; connecting waits for the connect broadcast.
                mDevice = mBluetoothAdapter.getRemoteDevice(mBleAdress);
                Log.d("haha", "onStartCommand: " + mBleAdress);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Does nothing until a start intent has supplied an address. Any existing client is
     * disconnected and closed first, so only one GATT client is open at a time.
     */
    public void bleConnect() {
        Log.e(TAG, "bleConnect: ");
        if (mDevice != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
        }
    }


    /**
     * Silently drops the data when not connected, when the service or write characteristic is
     * missing, or before discovery has populated the services. Writes use WRITE_TYPE_NO_RESPONSE,
     * and each byte is logged as a signed decimal.
     */
    public void startSend(byte[] data) {
        if (mBluetoothGatt != null && isServiceConnected) {
            BluetoothGattService mService = mBluetoothGatt.getService(UUID_SERVICE);
            if (mService != null) {
                //WRITE
                BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUID_WRITE);
                if (characteristic != null) {
                    characteristic.setValue(data);
                    for (byte b : data) {
                        Log.d(TAG, "startSend: " + b);
                    }
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mBluetoothGatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: 服务销毁");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
        }
        // baseApplication is only assigned in onDescriptorWrite. If the service never finished a
        // connection, the application's connect flag is left as it was.
        if (baseApplication != null) {
            baseApplication.setConnect(false);
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        timer.cancel();
        super.onDestroy();
    }
}
