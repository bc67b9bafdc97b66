/*
 * Scans for up to four Bluetooth LE devices whose advertised name contains "blEP.LA" or "blEY.LB",
 * shows the scan progress, then connects to the found devices one after another. Found devices
 * wait in mDeviceMacList, and connectBleDevice always takes its head. A successful connection
 * moves that device to mConnectDevices and uses mHandler to send "0a01" and "075a" 500 ms later
 * and to start the next connection 15 s later. A new scan disconnects and clears both lists first,
 * and the return icon disconnects everything, broadcasts one last command and finishes with
 * RESULT_OK.
 */
package com.by.happypig.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.bean.Content;
import com.by.happypig.utils.CHexConver;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * 剧场模式
 * UUID_SERVICE = "0000AE00-0000-1000-8000-00805F9B34FB";
 * UUID_WRITE = "0000AE01-0000-1000-8000-00805F9B34FB";
 * UUID_NOTIFICATION = "0000AE02-0000-1000-8000-00805F9B34FB";
 */
public class TheaterActivity extends BaseActivity {

    /**
     * Every write in sendCmd targets the UUID_WRITE characteristic inside the UUID_SERVICE
     * service.
     */
    final String UUID_SERVICE = "0000AE00-0000-1000-8000-00805F9B34FB";
    final String UUID_WRITE = "0000AE01-0000-1000-8000-00805F9B34FB";
    final String UUID_NOTIFICATION = "0000AE02-0000-1000-8000-00805F9B34FB";

    /**
     * Devices found by the current scan and not yet connected. The list is capped at four with one
     * entry per MAC, and each entry is removed once it connects or turns out to be already
     * connected.
     */
    private ArrayList<BleDevice> mDeviceMacList = new ArrayList<>();
    /**
     * Devices this screen connected, one entry per MAC. Entries leave in onDisConnected, and a new
     * scan clears the list outright.
     */
    private ArrayList<BleDevice> mConnectDevices = new ArrayList<>();
    private List<BleDevice> deviceList = new ArrayList<>();

    private int progress = 0;
    private int position = 0;
    private int tag = 0;

    public static final int DEVICE_NOTIFY_CODE = 1;//设备发起的通知
    public static final int SEND_ACTIVATION_CODE = 2;//激活
    public static final int DEVICE_NOTIFY_INTERACTIVE_CODE = 3;

    @BindView(R.id.ivGoin)
    ImageView mIvGoin;
    @BindView(R.id.tv_result)
    TextView mTvResult;
    @BindView(R.id.pbScanProgress)
    ProgressBar mPbScanProgress;
    @BindView(R.id.rlayoutScanning)
    RelativeLayout mRlayoutScanning;
    @BindView(R.id.ivScanAgain)
    ImageView mIvScanAgain;
    @BindView(R.id.rlayoutScanResult)
    RelativeLayout mRlayoutScanResult;
    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_ACTIVATION_CODE:
                    // Both commands go to every device BleManager reports as connected, so devices
                    // connected earlier receive them again each time another device connects.
                    sendCmdAllDevice("0a01");
                    sendCmdAllDevice("075a");
                    break;
                case 1001:
                    Log.e(TAG, "handleMessage: 继续连接");
                    // Arrives 15 s after a successful connection and picks the next device still
                    // waiting in mDeviceMacList.
                    connectBleDevice();
                    break;
            }
            return false;
        }
    });
    private Content mCmdData;
    private int mSegsize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theater);
        ButterKnife.bind(this);

        addMoreBleDevice();
    }

    private void addMoreBleDevice() {
        scan();
    }

    /**
     * Unlike the String overload, this one sends to mConnectDevices, the devices this screen
     * tracks.
     */
    private void sendCmdAllDevice(byte[] splitPackage) {
        for (int i = 0; i < mConnectDevices.size(); i++) {
            BleDevice bleDevice = mConnectDevices.get(i);
            sendCmd(bleDevice, splitPackage);
        }
    }

    /**
     * 向所有已连接的设备发送指令
     *
     * @param cmd 十六进制指令
     */
    public void sendCmdAllDevice(String cmd) {
        // Targets come from BleManager's own connected list, not from mConnectDevices, and the hex
        // text is converted once per device.
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice bleDevice : allConnectedDevice) {
            sendCmd(bleDevice, CHexConver.hexStr2Bytes(cmd));
        }
    }

    private void sendCmd(BleDevice device, String hex) {
        byte[] lastCmd = CHexConver.hexStr2Bytes(hex);
        sendCmd(device, lastCmd);
    }

    //发送指令
    private void sendCmd(BleDevice device, byte[] bytes) {
        // Writes to one device and logs each successful write as hex.
        BleManager.getInstance().write(
                device,
                UUID_SERVICE,
                UUID_WRITE,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e(TAG, "onWriteSuccess: 发送成功" + CHexConver.bytesToHex(justWrite));
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                    }
                });
    }


    private BleScanCallback mScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
        }

        // Called for each advertisement during the scan. It keeps the scanning layout shown and
        // admits a device only while fewer than four are held, so a fifth match is ignored.
        @Override
        public void onScanning(BleDevice result) {
            Log.e(TAG, "onScanning: name = " + result.getName() + " : " + result.getMac());
            mRlayoutScanning.setVisibility(View.VISIBLE);
            mRlayoutScanResult.setVisibility(View.GONE);
            String name = result.getName();

            if (name != null && !name
                    .isEmpty()
                    && (name.contains("blEP.LA") || name.contains("blEY.LB"))
                    && mDeviceMacList.size() < 4) {

                // A device advertises repeatedly, so a MAC already in the list is skipped; the
                // second distinct device gives progress 2 × 25 = 50.
                boolean isExistence = false;
                for (int i = 0; i < mDeviceMacList.size(); i++) {
                    if (mDeviceMacList.get(i).getMac().equals(result.getMac())) {
                        isExistence = true;
                    }
                }
                if (!isExistence) {
                    mDeviceMacList.add(result);
                    progress = mDeviceMacList.size() * 25;
                    mPbScanProgress.setProgress(progress);
                }
            }
            if (mDeviceMacList.size() == 4) {
                BleManager.getInstance().cancelScan();
            }
        }

        // After 200 ms the bar is forced to 100 whatever was found, and the count of kept devices
        // is shown. Connecting then starts from mDeviceMacList rather than scanResultList; with no
        // devices kept, connectBleDevice returns at once.
        @Override
        public void onScanFinished(final List<BleDevice> scanResultList) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPbScanProgress.setProgress(100);
                    mRlayoutScanning.setVisibility(View.GONE);
                    mRlayoutScanResult.setVisibility(View.VISIBLE);
                    mTvResult.setText("寻找到" + mDeviceMacList.size() + "个小伙伴");
                    connectBleDevice();
                }
            }, 200);
        }
    };

    /**
     * Both lists are emptied and the bar reset before the scan starts, so progress and the
     * four-device cap count only this scan's results.
     */
    private void scan() {
        if (mConnectDevices.size() > 0) {
            for (BleDevice bleDevice : mConnectDevices) {
                BleManager.getInstance().disconnect(bleDevice);
            }
            mConnectDevices.clear();
        }
        mDeviceMacList.clear();

        mPbScanProgress.setProgress(0);
        mRlayoutScanning.setVisibility(View.VISIBLE);
        mRlayoutScanResult.setVisibility(View.GONE);
        BleManager.getInstance().scan(mScanCallback);
    }

    private String TAG = this.getClass().getSimpleName();

    private BleDevice getBleDevice() {
        BleDevice bleDevice = null;
        if (mDeviceMacList.size() > 0) {
            bleDevice = mDeviceMacList.get(0);
        }
        return bleDevice;
    }

    //连接哪个设备。
    private void connectBleDevice() {
        BleDevice bleDevice = getBleDevice();
        if (bleDevice == null) {
            return;
        }
        // An already connected device is dropped and the next one is tried at once. The recursion
        // is at most four deep because of the list cap.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            mDeviceMacList.remove(bleDevice);
            connectBleDevice();
            return;
        }
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.e(TAG, "onStartConnect: 开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e(TAG, "onStartConnect: 连接失败：" + bleDevice.getName() + "-" + bleDevice.getMac());
            }

            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e(TAG, "onStartConnect: 连接成功" + bleDevice.getName() + "-" + bleDevice.getMac());
                //添加到连接成功的列表
                boolean isHeve = false;
                // Deduplicated by MAC, so a reconnect of the same device does not add a second
                // entry.
                for (int i = 0; i < mConnectDevices.size(); i++) {
                    if (mConnectDevices.get(i).getMac().equals(bleDevice.getMac())) {
                        isHeve = true;
                    }
                }
                if (!isHeve) {
                    mConnectDevices.add(bleDevice);
                }
                // A device connected at time t gets the commands at t + 0.5 s, and the next device
                // starts connecting at t + 15 s.
                Message message = mHandler.obtainMessage();
                message.what = SEND_ACTIVATION_CODE;
                Bundle bundle = new Bundle();
                bundle.putString("address", bleDevice.getMac());
                message.setData(bundle);
                mHandler.sendMessageDelayed(message, 500);

                //移除已经连接成功的设备
                mDeviceMacList.remove(bleDevice);
                mHandler.sendEmptyMessageDelayed(1001, 15000);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e(TAG, "onStartConnect: 连接断开" + device.getName() + "-" + device.getMac());
                // Keeps mConnectDevices limited to live connections, so sendCmdAllDevice(byte[])
                // and later scans skip this device.
                if (mConnectDevices.contains(device)) {
                    mConnectDevices.remove(device);
                }
            }
        });
    }

    private void dealCallDatas(byte[] datas) {
        // Converts the whole payload to hex text; only an exact match with "07BB" posts
        // DEVICE_NOTIFY_CODE to mHandler.
        String content = CHexConver.byte2HexStr(datas, datas.length);
        if (content.equals("07BB")) {
            Log.e(TAG, "dealCallDatas: 07BB");
            mHandler.sendEmptyMessage(DEVICE_NOTIFY_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages and the delayed scan-finished runnable, so no connection step or
        // view update runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @OnClick({R.id.img_return_game, R.id.ivScanAgain, R.id.ivGoin})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_return_game:
                // Disconnects every tracked device and empties the waiting list, so a pending
                // connection step finds nothing to connect. It then broadcasts "07f2" and sets
                // RESULT_OK before finishing.
                Log.e(TAG, "onViewClicked:connected size " + mConnectDevices.size());
                for (BleDevice bleDevice : mConnectDevices) {
                    BleManager.getInstance().disconnect(bleDevice);
                }
                mDeviceMacList.clear();
                byte[] bytes = CHexConver.hexToByteArray("07" + "f2");
                Intent intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.ivScanAgain:
                scan();
                break;
            case R.id.ivGoin:
                // This activity is not finished, so its BLE connections stay in place while the
                // selection screen is shown.
                Intent intentGoIn = new Intent(this, TheaterSelectActivity.class);
                startActivity(intentGoIn);
                break;
        }
    }
}
