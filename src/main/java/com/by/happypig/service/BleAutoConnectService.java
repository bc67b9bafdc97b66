/*
 * Keeps a BLE link to a paired device alive through the FastBle BleManager singleton.
 * onStartCommand starts a 15-second timer task. Whenever nothing is connected and the rescan flag
 * is set, the task posts message 1, which disconnects everything, clears the stored device and
 * starts a scan. Scan callbacks pick the device, and onScanFinished connects any result whose MAC
 * equals the application's device MAC. On connection the service subscribes to notifications and
 * rebroadcasts them, while a broadcast receiver turns ask-state and write actions into writes. The
 * rescan flag, shared by scan, connect and timer callbacks, keeps the timer from starting a scan
 * while one is running or a connection attempt is under way.
 */
package com.by.happypig.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.by.happypig.activity.BaseApplication;
import com.by.happypig.utils.CHexConver;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleAutoConnectService extends Service {

    final String UUID_SERVICE = "0000AE00-0000-1000-8000-00805F9B34FB";
    final String UUID_WRITE = "0000AE01-0000-1000-8000-00805F9B34FB";//write
    final String UUID_NOTIFICATION = "0000AE02-0000-1000-8000-00805F9B34FB";//notify
    private String TAG = "BleAutoConnectService";
    private BaseApplication mApplication;
    /**
     * Guards runConnectTask so that only one periodic task is scheduled at a time; onStartCommand
     * clears it before rescheduling.
     */
    private boolean timerIsRun;
    private TimerTask mTimerTask;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set per scanned device in onScanning; it only has meaning right after that loop runs.
     */
    private boolean isPaired;
    /**
     * Message 1 restarts the scan from a clean state, and message 2 writes a fixed command 200 ms
     * after a connection succeeds. The timer thread posts here instead of scanning itself, so
     * scans start on this handler's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e(TAG, "handleMessage: 重新扫描");
                    BleManager.getInstance().disconnectAllDevice();
                    mApplication.setBleDevice(null);
                    startScanAndConnectBle();
                    break;
                case 2:
                    Log.e(TAG, "handleMessage: case 2");
                    sendCmd("0a01");
                    break;
            }
        }
    };
    private Timer mTimer = new Timer();
    private BleScanCallback mScanCallback;
    /**
     * True when a new scan may be started. It is cleared while a scan runs or a connection is
     * being made, and set again when a scan finishes, a connection fails or the link drops.
     */
    private boolean rescan = true;

    public BleAutoConnectService() {
        mApplication = BaseApplication.getInstance();
        //判断是否是配对的设备
        mScanCallback = new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                rescan = true;
                String mDeviceMac = mApplication.getDeviceMac();
                // Without a stored device MAC there is nothing to connect to, so another scan is
                // queued one second later.
                if (mDeviceMac == null || mDeviceMac.isEmpty()) {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    for (BleDevice bleDevice : scanResultList) {
                        String bleMac = bleDevice.getMac();
                        if (bleMac.equals(mDeviceMac)) {
                            connect(mDeviceMac);
                        }
                    }
                }
            }

            @Override
            public void onScanStarted(boolean success) {
                // A scan that failed to start leaves rescan true, so the next timer tick can try
                // again.
                rescan = !success;
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Log.e(TAG, "onScanning: name = " + bleDevice.getName() + " : " + bleDevice.getMac());
                String bleName = bleDevice.getName();
                if (bleName != null) {
                    if (bleName.contains("blEP")) {
                        String bluetoothMac = mApplication.getBluetoothMac();
                        if (bluetoothMac != null) {
                            // Splits both addresses into their colon-separated parts and compares
                            // every part with every part. A single equal part anywhere is enough,
                            // so "AA:BB:CC:DD:EE:FF" and "11:22:33:44:55:FF" count as paired
                            // because of "FF".
                            String[] commonAddresSplit = bluetoothMac.split(":");
                            String bleAddress = bleDevice.getMac();
                            String[] bleSplit = bleAddress.split(":");
                            isPaired = false;
                            for (int i = 0; i < commonAddresSplit.length; i++) {
                                Log.e(TAG, "onScanning: bluetoothMac/bleMac = " + bluetoothMac + " | " + bleAddress);
                                for (int j = bleSplit.length - 1; j >= 0; j--) {
                                    if (commonAddresSplit[i].equals(bleSplit[j])) {
                                        isPaired = true;
                                    }
                                }
                            }
                            // Stores the matching device and stops scanning early. onScanFinished
                            // then still runs with the results collected so far.
                            if (isPaired) {
                                mApplication.setBleDevice(bleDevice);
                                //以防万一，先关闭当前扫描任务
                                BleManager.getInstance().cancelScan();
                            }
                        }
                    }
                }
            }
        };
    }

    private void sendCmd(String cmd) {
        byte[] bytes = CHexConver.hexStr2Bytes(cmd);
        sendCmd(bytes);
    }

    /**
     * Writes to whichever device BleManager lists first among its connected devices. Both
     * callbacks only log the outcome.
     */
    private void sendCmd(byte[] bytes) {
        BleDevice bleDevice = null;
        int connectSize = BleManager.getInstance().getAllConnectedDevice().size();
        if (connectSize > 0) {
            bleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
        }

        BleManager.getInstance().write(
                bleDevice,
                UUID_SERVICE,
                UUID_WRITE,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        Log.e(TAG, "onWriteSuccess: 发送成功" + CHexConver.bytesToHex(justWrite));
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.e(TAG, "onWriteFailure: 发送失败" + exception.toString());
                    }
                });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //广播控制
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.by.ble.action.connect":
                            break;
                        case "com.by.happydog.action.ask.state":
                            //发送询问状态码
                            Log.e(TAG, "发送询问状态码");
                            sendCmd("1203");
                            break;
                        case "com.by.ble.action.read":
                            break;
                        case "com.by.ble.action.write":
                            // The bytes to send travel in the "text" extra. The log is skipped
                            // when it is absent.
                            byte[] write = intent.getByteArrayExtra("text");
                            if (write != null) {
                                Log.e("sendData", "bytes = " + CHexConver.bytesToHex(write));
                            }
                            sendCmd(write);
                            break;
                        case "com.by.ble.action.disconnect":
                            break;
                        case "com.by.ble.action.close":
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
        // Receivers registered with a broadcast permission only get broadcasts from senders
        // holding BaseApplication.BLE_PERMISSION. A null scheduler runs onReceive on the main
        // thread.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic task and the timer, and drops any queued scan or command messages so
        // none run after destruction. A cancelled Timer cannot schedule again, so the service must
        // be recreated to restart it.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(broadcastReceiver);
    }


    private void runConnectTask() {
        if (!timerIsRun) {
            timerIsRun = true;
        } else {
            return;
        }
        // Every 15 s, if BleManager reports no connected device, marks the application as
        // disconnected and clears its device. It then asks the handler to rescan, but only if
        // rescan allows it. Example: after a drop, onDisConnected sets rescan to true, so the next
        // tick posts message 1.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                int connectSize = BleManager.getInstance().getAllConnectedDevice().size();
                Log.e(TAG, "run: connect size = " + connectSize + " rescan = " + rescan);
                mApplication.getDeviceMac();
                if (connectSize == 0) {
                    mApplication.setBleConnected(false);
                    mApplication.setBleDevice(null);
                    if (rescan) {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            }
        };
        // The first run happens immediately (delay 0), then every 15 000 ms.
        mTimer.schedule(mTimerTask, 0, 15 * 1000);
    }

    private void startScanAndConnectBle() {
        startScan();
    }

    private void startScan() {
        // Skips scanning when the application already reports a connection.
        boolean connected = mApplication.getBleConnected();
        if (!connected) {
            BleManager.getInstance().scan(mScanCallback);
        }
    }

    private void connect(String address) {
        BleManager.getInstance().connect(address, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.e(TAG, "onStartConnect: 开始连接");
                // Clearing rescan here stops timer ticks from restarting a scan during the
                // connection attempt.
                rescan = false;
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e(TAG, "onConnectFail:" + exception.toString() + " 连接失败 " + bleDevice.getName() + " : " + bleDevice.getMac());
                mApplication.setBleConnected(false);
                rescan = true;
                Intent intent_failed = new Intent("com.by.ble.action.connect.failed");
                sendBroadcast(intent_failed);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e(TAG, "onConnectSuccess: 连接成功" + bleDevice.getName() + " : " + bleDevice.getMac());
                rescan = false;
                mApplication.setBleConnected(true);
                // Subscribes to the notify characteristic. Each notification is forwarded as
                // "com.by.ble.action.read.success" with the raw bytes in the "read" extra.
                BleManager.getInstance().notify(
                        bleDevice,
                        UUID_SERVICE,
                        UUID_NOTIFICATION,
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                                Log.e(TAG, "onIndicateSuccess: 订阅成功");
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                Log.e(TAG, "onIndicateSuccess: 订阅失败");
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                Log.e(TAG, "接收数据2 = " + CHexConver.bytesToHex(data));
                                Intent intent_read_success = new Intent("com.by.ble.action.read.success");
                                intent_read_success.putExtra("read", data);
                                sendBroadcast(intent_read_success);
                            }
                        });

                // The command is sent 200 ms after the success, not inside this callback.
                mHandler.sendEmptyMessageDelayed(2, 200);
                Intent intent_success = new Intent("com.by.ble.action.connect.success");
                sendBroadcast(intent_success);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e(TAG, "onDisConnected: 断开连接");
                // Closes the GATT client for the dropped link. Setting rescan lets the next timer
                // tick, which now sees zero connected devices, start a new scan.
                gatt.close();
                mApplication.setBleConnected(false);
                rescan = true;
                Intent intent_failed = new Intent("com.by.ble.action.connect.failed");
                sendBroadcast(intent_failed);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the running task, so repeated starts never stack several
        // 15-second timers.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            timerIsRun = false;
        }
        runConnectTask();
        return super.onStartCommand(intent, flags, startId);
    }
}
