/*
 * Screen that gets the app's Bluetooth device connected: on creation it fetches the latest app
 * version over HTTP, then either offers an update or goes on to check location permission and the
 * Bluetooth adapter. It first looks for a device with the expected name prefix already connected
 * through a classic profile, keeping its name tail and address and starting an auto-connect
 * service, or else shows a connect prompt. Low-energy scan results are matched against that kept
 * name tail or address, and a match starts BleService and broadcasts a connect request. A receiver
 * registered between onResume and onPause waits for the success broadcast, then opens MainActivity
 * and finishes. All popups share the single mPopWindow field, so opening one dismisses whichever
 * was showing.
 */
package com.by.happypig.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.api.UpdateApi;
import com.by.happypig.bean.Update;
import com.by.happypig.service.BleAutoConnectService;
import com.by.happypig.service.BleService;
import com.by.happypig.utils.SPUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BleConnectActivity extends BaseActivity {

    @BindView(R.id.btn_ble_connect)
    ImageView btnBleConnect;
    @BindView(R.id.btn_ble_help)
    ImageView btnBleHelp;
    @BindView(R.id.txt_ble_help)
    TextView txtBleHelp;
    @BindView(R.id.text_connect)
    TextView textConnect;
    /**
     * The one popup currently owned by the screen; every show method dismisses and nulls it before
     * building a new one, so at most one is open.
     */
    private PopupWindow mPopWindow;
    private BaseApplication baseApplication;
    /**
     * Full name of the classic-profile device whose name has the expected prefix; later copied
     * into the application on a successful connection and used to gate address matching for
     * unnamed scan results.
     */
    private String curName;
    private String address;
    /**
     * Set once the version request answers with rc 200 or fails; it stays false when the reply has
     * any other rc.
     */
    private boolean opedBled;
    /**
     * MAC address of the matched classic-profile device, compared octet by octet against unnamed
     * LE scan results.
     */
    private String commonAddress;
    private boolean isPaired;
    private boolean isClicked;
    /**
     * Installed versionName, compared as an exact string with the server's version, so "1.2" and
     * "1.2.0" count as different.
     */
    private String version;
    /**
     * Mirrors window focus; popups are only shown while it is true, since showAtLocation is called
     * only then.
     */
    private boolean isFocus;
    /**
     * True from the start of a scan until a match, the 10 second timeout or a connect-success
     * broadcast; while true, the connect button does nothing.
     */
    private boolean mScanning;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Shares the value 1 with REQUEST_ENABLE_BT without clashing, because permission results and
     * activity results arrive in different callbacks.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    private Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothDevice mDevice;
    /**
     * Last six characters of the matched classic device's name; LE names are matched against this
     * tail, and while it is null no named LE device can match.
     */
    private String connectname;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Registers the screen with the application, stores the installed version there, then starts
     * the version check that drives the rest of the startup flow; a missing package name only
     * prints the stack trace and leaves version null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_connect);
        ButterKnife.bind(this);
        baseApplication = BaseApplication.getInstance();
        baseApplication.addActivity(this);
        PackageManager packageManager = this.getPackageManager();
        try {
            version = packageManager.getPackageInfo(getPackageName(), 0).versionName;
            baseApplication.setVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Bluetooth setup is not started here but from the version callbacks, so it runs only
        // after the server answers or fails.
        getData();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!opedBled) {

                }
            }
        }, 200);

    }

    @Override

    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Popups check this flag before showing, because a PopupWindow shown before the window has
        // focus has no attached window to anchor to.
        isFocus = hasFocus;
    }

    //检测蓝牙状态
    private void openBle() {
        // 判断安卓系统版本，6.0动态获取权限
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On Android 6.0 and above, BLE scan results need location permission; the request is
            // async and this method carries on without waiting for the answer.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
            }
            // The rationale check is true only after an earlier denial, so the toast appears on
            // repeat visits, not on the first ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "蓝牙连接需要授予定位权限", Toast.LENGTH_SHORT).show();
            }
        }

        // The manager can be null on devices without Bluetooth; then mBluetoothAdapter keeps any
        // previous value, possibly null.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported and enabled on the device.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on; the answer comes back in onActivityResult, which
            // calls openBle again on success.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            //判断蓝牙状态
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // Runs even while the enable request is pending; with a disabled adapter no profile will
        // report connected, so this path ends in the connect prompt.
        this.getConnectedDevice();
    }

    /**
     * Fetches the published version over Retrofit with RxJava: the request runs on the io
     * scheduler and the result is delivered on the main thread, so the callbacks may touch views
     * and start dialogs.
     */
    private void getData() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("http://resource.vendor.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();

        UpdateApi updateApi = retrofit.create(UpdateApi.class); //新建Retrofit接口
        final Observable<Update> storyList = updateApi.getVerison();

        storyList.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<Update>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Update update) {
                // Only rc 200 continues; any other code leaves the screen waiting with no
                // Bluetooth check started.
                if (update.getRc() == 200) {
                    opedBled = true;
                    String versionNet = update.getVersion();
                    Log.e("BleConnectActivity", "onNext: versionNet = " + versionNet + "    version = " + version);
                    // Equal versions go straight to Bluetooth setup; any difference, newer or
                    // older, shows the update popup, whose cancel button then calls openBle.
                    if (versionNet.equals(version)) {
                        openBle();
                    } else {
                        showUpdatePopupWindow();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A network or parse failure does not block the user: setup continues as if the
                // versions matched.
                opedBled = true;
                openBle();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //判断是否已经连接
    private void getConnectedDevice() {
        if (mBluetoothAdapter != null) {
            BluetoothProfile.ServiceListener listener = null;
            int hasA2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int hasHeadset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int hasHealth = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            // Stays -1 when no profile reports STATE_CONNECTED, which leads to the connect prompt
            // below instead of a proxy request.
            int profile = -1;
            if (hasA2dp == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.A2DP;
            } else if (hasHeadset == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.HEADSET;
            } else if (hasHealth == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.HEALTH;
            }
            if (profile != -1) {
                listener = new BluetoothProfile.ServiceListener() {

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }

                    // Called once the proxy is bound; it scans the connected devices for a name
                    // whose first seven characters match the expected prefix.
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        boolean hasDevice = false;
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice device : mDevices) {
                                // Names of eight characters or fewer are skipped, so substring(0,
                                // 7) and the six-character tail below cannot run out of range.
                                if (device.getName() != null && device.getName().length() > 8) {
                                    if (device.getName().substring(0, 7).equals("PiggyGo")) {
                                        hasDevice = true;
                                        curName = device.getName();
                                        connectname = device.getName();
                                        commonAddress = device.getAddress();
                                        Log.d("haha", "onLeScan: 2.0 address " + commonAddress);
                                        Log.d("haha", "onServiceConnected: " + connectname.substring(0, 7));
                                        // Keeps only the name tail, e.g. a 14-character name keeps
                                        // characters 8 to 13; LE scan names are compared with this
                                        // tail.
                                        connectname = connectname.substring(connectname.length() - 6, connectname.length());
                                        BaseApplication.getInstance().setBluetoothMac(commonAddress);
                                        // The proxy is closed here when a matching device is
                                        // found, and after the loop when none is.
                                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                                        // A matched device replaces any open prompt, so no stale
                                        // popup covers the linking state.
                                        if (mPopWindow != null) {
                                            mPopWindow.dismiss();
                                            mPopWindow = null;
                                        }

                                    } else {
                                        // Each non-matching device posts its own prompt; since
                                        // every show first dismisses mPopWindow, several posts
                                        // still leave one popup.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showConnectPopupWindow();
                                            }
                                        }, 200);
                                    }
                                }
                            }
                        } else {
                            new Handler().postDelayed(
                                    () -> showConnectPopupWindow()
                                    , 200);
                        }

                        // With a match the button shows the linking image and is made unclickable,
                        // and BleAutoConnectService takes over the connection; without one the
                        // proxy is released here.
                        if (hasDevice) {
                            btnBleConnect.setClickable(false);
                            btnBleConnect.setImageResource(R.mipmap.homepage_but_linking);
                            Intent intent = new Intent(BleConnectActivity.this, BleAutoConnectService.class);
                            startService(intent);
                        } else {
                            mBluetoothAdapter.closeProfileProxy(profile, proxy);
                        }
                    }
                };
                // The listener is invoked later on the main thread, so nothing after this call can
                // depend on curName or commonAddress being set yet.
                mBluetoothAdapter.getProfileProxy(this, listener, profile);
            } else {
                // The 200 ms delay lets the prompt be built after the current callback returns
                // rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showConnectPopupWindow();
                    }
                }, 200);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused Bluetooth request shows the enable popup, whose confirm button issues the same
        // request again, so the user can loop until Bluetooth is on.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                openBle();
            } else {
                // User chose not to enable Bluetooth.
                Log.d("haha", "onActivityResult: 失败");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBlePopupWindow();
                    }
                }, 200);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    private void showBlePopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // 引入窗口配置文件
        View contentView = this.getLayoutInflater().inflate(R.layout.popup_enable_bluetooth, null);
        // Full-screen and focusable, so touches outside any content reach the popup, and with
        // outside touchable set it closes on an outside tap.
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // 设置按钮的点击事件

        View cancel = contentView.findViewById(R.id.txt_cancle);
        View sure = contentView.findViewById(R.id.txt_setting);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        });


        // Showing is posted 100 ms later through the connect button's view, so the anchor view has
        // been laid out; width is passed as the x offset from the centre.
        if (isFocus) {

            findViewById(R.id.btn_ble_connect).postDelayed(new Runnable() {

                @Override

                public void run() {

                    // Reads mPopWindow when the post runs, so if another popup replaced it within
                    // the 100 ms, that newer one is shown instead.
                    mPopWindow.showAtLocation(btnBleConnect, Gravity.CENTER, width, 0);

                }

            }, 100);

        }

    }

    @SuppressLint("NewApi")
    private void showUpdatePopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // 引入窗口配置文件
        View contentView = this.getLayoutInflater().inflate(R.layout.popup_update, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // 设置按钮的点击事件

        View cancel = contentView.findViewById(R.id.txt_cancle);
        View sure = contentView.findViewById(R.id.txt_setting);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
                openBle();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();

                // ACTION_VIEW with an http Uri is resolved by whatever browser the system picks;
                // Bluetooth setup is not started on this path.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://www.vendor.example/piggygos/download.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        });


        if (isFocus) {

            findViewById(R.id.btn_ble_connect).postDelayed(new Runnable() {
                @Override
                public void run() {

                    mPopWindow.showAtLocation(btnBleConnect, Gravity.CENTER, width, 0);

                }

            }, 100);

        }

    }

    @SuppressLint("NewApi")
    private void showConnectPopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // 引入窗口配置文件
        View contentView = this.getLayoutInflater().inflate(R.layout.popup_connect_bluetooth, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // 设置按钮的点击事件

        View sure = contentView.findViewById(R.id.relative_layout_connect);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();

            }
        });


        if (isFocus) {

            findViewById(R.id.btn_ble_connect).postDelayed(new Runnable() {
                @Override
                public void run() {

                    mPopWindow.showAtLocation(btnBleConnect, Gravity.CENTER, width, 0);

                }

            }, 100);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the connect-success action is registered, so the default branch is not
                // reached through this filter.
                switch (intent.getAction()) {

                    case "com.by.ble.action.connect.success":
                        mScanning = false;
                        Log.d("haha", "onReceive: 连接成功");
                        // The 100 ms delay runs the hand-over after onReceive returns; curName is
                        // stored only if a classic-profile match set it.
                        new Handler().postDelayed(() -> {
                            if (curName != null) {
                                baseApplication.setCurBluetoothName(curName);
                            }
                            baseApplication.setConnect(true);
                            // Sends the two bytes 10 and 1 as the "text" extra of a write
                            // broadcast; the receiving side decides what they mean.
                            byte[] bytes = {(byte) Integer.valueOf(10).intValue(),
                                    (byte) Integer.valueOf(1).intValue()};
                            Intent intent1 = new Intent("com.by.ble.action.write");
                            intent1.putExtra("text", bytes);
                            sendBroadcast(intent1);

                            Intent intent2 = new Intent(BleConnectActivity.this, MainActivity.class);
                            intent2.putExtra("connect", 1);
                            startActivity(intent2);

                            // Set before finish so that onStop, which runs during finishing, keeps
                            // BleService alive.
                            isConnected = true;
                            BleConnectActivity.this.finish();
                        }, 100);
                        break;

                    default:
                        break;

                }
            }
        };

        // Reset on each resume, so leaving the screen without a fresh success again stops
        // BleService in onStop.
        isConnected = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.connect.success");
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    @Override
    protected void onPause() {

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a denial is acted on, with a toast pointing to help; a grant does nothing, as
        // openBle has already gone on without waiting.
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) { // 匹配requestcode
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else { // 如果用户拒绝了该权限，提示需要这个权限
                Toast.makeText(this, "蓝牙连接需要授予定位权限，请看帮助", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private boolean isConnected;

    /**
     * A new SimpleDateFormat is made per call, so callers on different threads never share a
     * formatter.
     */
    public static String getNowTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());
        String time = simpleDateFormat.format(date);
        return time;
    }

    /**
     * Returns true only when str1 parses to a later day than the fixed date literal in the code;
     * equal days, unparsable input or a parse failure all give false.
     */
    public static boolean isDateOneBigger(String str1, String str2) {
        boolean isBigger = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt1 = null;
        Date dt2 = null;
        try {
            dt1 = sdf.parse(str1);
            dt2 = sdf.parse("2018-03-15");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dt1 != null && dt2 != null) {
            if (dt1.getTime() > dt2.getTime()) {
                isBigger = true;
            } else if (dt1.getTime() < dt2.getTime()) {
                isBigger = false;
            }
        }
        return isBigger;
    }

    @OnClick({R.id.btn_ble_connect, R.id.btn_ble_help, R.id.txt_ble_help, R.id.text_connect})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ble_connect:
                Log.e("BleConnectActivity", "onClick:mScanning3 = " + mScanning);
                // While a scan is running, taps on the connect button are ignored; otherwise setup
                // reruns after 200 ms and a connect request is broadcast at once.
                if (!mScanning) {
                    mHandler.postDelayed(() -> {
                        openBle();
                    }, 200);
                    Intent intent1 = new Intent("com.by.ble.action.connect");
                    sendBroadcast(intent1);
                }
                break;
            case R.id.btn_ble_help:
            case R.id.txt_ble_help:
                showPopupWindow();
                break;
            case R.id.text_connect:
                // Stops any LE scan before leaving for MainActivity; this screen is not finished
                // here, so back returns to it.
                if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Help popup opened from either help control; its return image only dismisses it.
     */
    private void showPopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // 引入窗口配置文件
        View contentView = this.getLayoutInflater().inflate(R.layout.popup_connect_help, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // 设置按钮的点击事件

        ImageView imgPopupReturn = (ImageView) contentView.findViewById(R.id.btn_popup_setting_return);
        imgPopupReturn.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });


        if (isFocus) {

            findViewById(R.id.btn_ble_connect).postDelayed(new Runnable() {

                @Override

                public void run() {

                    mPopWindow.showAtLocation(btnBleConnect, Gravity.CENTER, width, 0);

                }

            }, 100);

        }

    }

    /**
     * Scan results arrive off the main thread, so all work is moved onto the UI thread before
     * reading or writing the shared fields and views.
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(() -> {
                        Log.d("haha", "onLeScan commonAddress : " + commonAddress);
                        String name = device.getName();
                        Log.d("haha", "onLeScan: " + device.getName() + ":  Mac: " + device.getAddress());
                        // A usable name must be longer than eight characters; it is shown in the
                        // connect text even when it does not match.
                        if (name != null && name.length() > 8) {
                            textConnect.setText(name);
                            // Only names containing one of three markers are considered; the last
                            // six characters are then compared with the tail kept from the classic
                            // device.
                            if (name.contains("blEP") || name.contains("tbzble") || name.contains("tbz_ble")) {
                                String bleName = name.substring(name.length() - 6, name.length());
                                if (bleName.equals(connectname)) {
                                    connectBle(device);
                                } else {
                                    // Shift every character down by 49 and compare again
                                    StringBuilder newName = new StringBuilder();
                                    for (int i = 0; i < bleName.length(); i++) {
                                        char c = bleName.charAt(i);
                                        int num = (int) c;
                                        int sum = num - 49;
                                        c = (char) sum;
                                        newName.append(c);
                                    }
                                    // A shifted tail equal to connectname is also treated as the
                                    // same device; a null connectname makes both comparisons
                                    // false.
                                    if (newName.toString().equals(connectname)) {
                                        connectBle(device);
                                    }
                                }
                            }
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && name == null) {
                            // Unnamed results are tried only above Android 7.1 and only when the
                            // classic device had the expected prefix, using address octets instead
                            // of the name.
                            if (curName != null && curName.length() >= 7 && curName.substring(0, 7).equals("PiggyGo")) {
                                if (commonAddress != null) {
                                    String[] commonAddresSplit = commonAddress.split(":");
                                    String[] bleSplit = device.getAddress().split(":");
                                    // Paired when any octet of commonAddress is also one of the
                                    // scanned address. E.g. "..:3C" and "3C:.." gives true.
                                    isPaired = false;
                                    // Compares every octet pair, 6 by 6 for full addresses, and
                                    // never clears the flag once set, so a single shared octet is
                                    // enough.
                                    for (int i = 0; i < commonAddresSplit.length; i++) {
                                        for (int j = bleSplit.length - 1; j >= 0; j--) {
                                            if (commonAddresSplit[i].equals(bleSplit[j])) {
                                                isPaired = true;
                                            }
                                        }
                                    }
                                    if (isPaired) {
                                        connectBle(device);
                                    }
                                }
                            }
                        }
                    });

                }

            };

    /**
     * Starts a LE scan limited to 10 seconds; BleService is stopped first so a previous connection
     * attempt does not overlap the new scan.
     */
    private void scanBleDevice() {
        Intent intent = new Intent(BleConnectActivity.this, BleService.class);
        stopService(intent);
        // The timeout runs even after an earlier match; it then clears mScanning again and makes
        // the button clickable with its normal image.
        mHandler.postDelayed(() -> {
            mScanning = false;
            if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
            Log.e("BleConnectActivity", "onClick:mScanning2 = " + mScanning);
            btnBleConnect.setClickable(true);
            btnBleConnect.setImageResource(R.drawable.btn_connect_connect);
        }, 10000);
        mScanning = true;
        // Without an adapter the flag is still set to true, so the button is blocked until the 10
        // second timeout clears it.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            btnBleConnect.setClickable(false);
            btnBleConnect.setImageResource(R.mipmap.homepage_but_linking);
        }
        Log.e("BleConnectActivity", "onClick:mScanning1 = " + mScanning);
    }

    /**
     * Records the chosen device in the application and in preferences under "bleMac", then starts
     * BleService with the address in the "bleAdress" extra.
     */
    private void connectBle(BluetoothDevice device) {
        mDevice = device;
        BaseApplication.getInstance().setmDevice(device);
        Intent intent = new Intent(BleConnectActivity.this, BleService.class);
        intent.putExtra("bleAdress", mDevice.getAddress());
        SPUtils.put(this, "bleMac", mDevice.getAddress());
        startService(intent);
        // Scanning stops at the first match, so later scan results cannot start a second
        // connection.
        if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;
        // The connect broadcast is sent 200 ms later rather than at once, after the start of the
        // service above has been issued.
        btnBleConnect.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent1 = new Intent("com.by.ble.action.connect");
                sendBroadcast(intent1);
            }
        }, 200);
    }


    @Override
    protected void onStop() {

        if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);

        if (!isConnected) {


            Intent intent = new Intent(BleConnectActivity.this, BleService.class);
            stopService(intent);
        }


        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
