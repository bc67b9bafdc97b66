/*
 * Holds app-wide state in one Application instance. onCreate sets up the FastBle BleManager, OkGo,
 * crash reporting and analytics, opens the greenDAO session and takes the system Bluetooth
 * adapter, then registers lifecycle callbacks. Screens read and write the shared connection,
 * device and playback fields through getters and setters, and reach the instance through
 * getInstance. Activities registered with addActivity leave the list when they are destroyed, and
 * exit finishes the remaining ones, broadcasts a disconnect action and ends the process.
 */
package com.by.happypig.activity;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.by.happypig.bean.DaoMaster;
import com.by.happypig.bean.DaoSession;
import com.by.happypig.service.BleService;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.lzy.okgo.OkGo;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static BaseApplication instance;
    public BleDevice mBleDevice;
    private DaoMaster.DevOpenHelper mHelper;
    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private String mDeviceMac, mBluetoothMac;
    private boolean bleConnected;
    private int isServiceStart;
    private int categoryId;
    private String categoryName;
    private boolean isProgramePlay;
    /** The permission a sender needs to reach the app's receivers, which only the app holds. */
    public static final String BLE_PERMISSION = "com.by.happypig.permission.BLE";
    /**
     * Created in onCreate; addActivity and exit need onCreate to have run first.
     */
    private List<Activity> activityList;
    private String version;
    private BluetoothAdapter mBluetoothAdapter;
    private String connectname;
    private String curBluetoothName;
    public boolean isPlayLocalMusic;
    private String curMusic;
    private BluetoothDevice mDevice;
    private boolean isConnect;
    private int playPosition;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public void setCurBluetoothName(String curBluetoothName) {
        this.curBluetoothName = curBluetoothName;
    }

    public String getCurMusic() {
        return curMusic;
    }

    public void setmDevice(BluetoothDevice mDevice) {
        this.mDevice = mDevice;
    }

    public BluetoothDevice getmDevice() {
        return mDevice;
    }

    public void setCurMusic(String music) {
        curMusic = music;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String nameMusic) {
        categoryName = nameMusic;
    }

    public boolean isProgramePlay() {
        return isProgramePlay;
    }

    public void setProgramePlay(boolean isProPlay) {
        isProgramePlay = isProPlay;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int CategoryId) {
        categoryId = CategoryId;
    }

    public void setPlayLocalMusic(boolean b) {
        isPlayLocalMusic = b;
    }

    public boolean isPlayLocalMusic() {
        return isPlayLocalMusic;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the other setup steps, so the BLE manager is configured before any later
        // step in onCreate.
        initBleManager();

        //噢的go库一定要注册
        OkGo.getInstance().init(this);
        CrashReport.initCrashReport(getApplicationContext());
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        activityList = new ArrayList<>();
        instance = this;
        setIsServiceStart(0);
        setDatabase();//初始化数据库
        // When the system gives no BluetoothManager, mBluetoothAdapter stays null and
        // getConnectedDevice skips all of its work.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        // All callbacks except onActivityDestroyed are empty; activities are only added through
        // addActivity, never from onActivityCreated.
        ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing on destroy keeps exit from calling finish on activities that are
                // already gone.
                activityList.remove(activity);

            }
        };
        this.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * 初始化BleManager
     */
    private void initBleManager() {
        BleManager.getInstance().init(this);
        // Reconnect count 0 with a 5000 interval, a 20000 connect timeout and a 5000 operation
        // timeout, in FastBle's own units.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(0, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);

        // Scans with auto-connect on and stop after a timeout of 10000.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(true)
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Checks classic Bluetooth profiles in the order A2DP, headset, health and queries the first
     * one that is connected. With none connected it stops BleService at once.
     */
    private void getConnectedDevice() {
        //只针对蓝牙
        if (mBluetoothAdapter != null) {
            int headSetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int a2dpState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int healthState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            // -1 means no profile is connected; it is never a valid profile id here.
            int queryState = -1;
            if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                queryState = BluetoothProfile.A2DP;
            } else if (headSetState == BluetoothProfile.STATE_CONNECTED) {
                queryState = BluetoothProfile.HEADSET;
            } else if (healthState == BluetoothProfile.STATE_CONNECTED) {
                queryState = BluetoothProfile.HEALTH;
            }
            if (queryState != -1) {
                BluetoothProfile.ServiceListener listenter = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {

                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {

                        // The result arrives later in this callback, after getProfileProxy
                        // returns, not during getConnectedDevice itself.
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        if (mDevices != null && mDevices.size() > 0) {//已连接的设备
                            for (BluetoothDevice device : mDevices) {
                                // Overwritten on each pass, so after the loop connectname holds
                                // the last device's name.
                                connectname = device.getName();
                                // With curBluetoothName "A" and a connected device named "B", the
                                // name is cleared, isConnect becomes false and BleService is
                                // stopped. A null curBluetoothName never triggers this.
                                if (curBluetoothName != null && !curBluetoothName.equals(connectname)) {
                                    curBluetoothName = null;
                                    isConnect = false;
                                    Log.d("haha", "onDestroy:onServiceConnected ： application调用服务销毁");
                                    Intent intent1 = new Intent(getApplicationContext(), BleService.class);
                                    stopService(intent1);

                                }
                            }
                        }
                    }
                };
                mBluetoothAdapter.getProfileProxy(getApplicationContext(), listenter, queryState);
            } else {
                Log.d("haha", "onDestroy: application调用服务销毁");
                Intent intent1 = new Intent(getApplicationContext(), BleService.class);
                stopService(intent1);
            }

        }
    }

    /**
     * 获取当前进程名字
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            // readLine returns null on an empty file; TextUtils.isEmpty accepts null, so null is
            // returned without calling trim.
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    public int getPlayPosition() {
        return playPosition;
    }

    /**
     * 设置播放位置
     */
    public void setPlayPosition(int position) {
        this.playPosition = position;
    }

    /**
     * 设置服务运行状态
     */
    public void setIsServiceStart(int i) {
        isServiceStart = i;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    //设置greenDao
    private void setDatabase() {

        // Opens or creates the "happydog" database; the session built from it is the one
        // getDaoSession hands out.
        mHelper = new DaoMaster.DevOpenHelper(this, "happydog", null);
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every tracked activity, then broadcasts "com.by.ble.action.disconnect".
     * System.exit(0) sits in finally, so the process ends even when a step throws.
     */
    public void exit() {
        try {
            for (Activity activity : activityList) {
                if (activity != null)
                    activity.finish();
            }
            Intent intent = new Intent("com.by.ble.action.disconnect");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public void setDeviceMac(String address) {
        mDeviceMac = address;
    }

    public void setBleConnected(boolean connected) {
        bleConnected = connected;
    }

    public boolean getBleConnected() {
        return bleConnected;
    }

    /**
     * Passing null clears the device but keeps the previous MAC in mDeviceMac, so getDeviceMac can
     * still return an address after disconnect.
     */
    public void setBleDevice(BleDevice bleDevice) {
        mBleDevice = bleDevice;
        if (bleDevice != null) {
            setDeviceMac(bleDevice.getMac());//保存连接的蓝牙MAC
        }
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public void setBluetoothMac(String bluetoothMac) {
        mBluetoothMac = bluetoothMac;
    }

    public String getBluetoothMac() {
        return mBluetoothMac;
    }

}
