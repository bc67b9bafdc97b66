/*
 * Runs the home screen. It fetches a list of dated audio entries over HTTP, plays the entry for
 * today, and drives a byte-command sequence that it sends as broadcasts to a BLE service. Any
 * audio file not yet stored is downloaded, and the completion callback saves the server version so
 * later fetches skip the download. A broadcast receiver is registered in onResume and removed in
 * onPause; it updates the connect icon and steps through the move list as device replies arrive.
 * The connect button leads to an enable-Bluetooth request, then a paired-device lookup, and that
 * lookup's name and address are what scan matching compares against.
 */
package com.by.happypig.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadTask;
import com.by.happypig.R;
import com.by.happypig.api.ZhufuApi;
import com.by.happypig.bean.ZhuFu;
import com.by.happypig.service.BleAutoConnectService;
import com.by.happypig.service.BleService;
import com.by.happypig.utils.SPUtils;
import com.clj.fastble.BleManager;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as its own OnPreparedListener, so the single MediaPlayer starts playing as soon as
 * prepareAsync finishes.
 */
public class MainActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager mAudioManager;
    private ZhufuApi zhuFuApi;
    private MediaPlayer mPlayer;
    private PopupWindow mPopWindow;
    /**
     * isConnected becomes true from the launch extra or a connect-success broadcast. isToast stays
     * true for 2.5 seconds after a hint toast, which blocks repeat toasts. isFocus mirrors window
     * focus.
     */
    private boolean isToast, isClicked, isConnected, isOpening, isPaired, isFocus;
    /**
     * moveIndex points into mMoveList and moves forward on each reply. mZhufu is the stored
     * version and mVersion the server version; when they differ, missing files are downloaded.
     */
    private int moveIndex, mZhufu, mVersion;
    /**
     * mPath is set as a side effect of fileIsExists. curName holds the full device name,
     * connectname its last seven characters, and commonAddress its MAC; all three come from
     * getConnectedDevice and feed scan matching.
     */
    private String mPath, commonAddress, connectname, curName;
    /**
     * Ignores every focus change; it exists only so focus can be requested in onResume and
     * abandoned in onPause.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            default:
                break;
        }
    };


    @BindView(R.id.img_main_connect)
    ImageView imgMainConnect;
    @BindView(R.id.txt_main_connect)
    TextView txtMainConnect;
    @BindView(R.id.btn_main_theatre)
    Button mBtnMainTheme;
    @BindView(R.id.btn_main_story)
    Button btnMainStory;
    @BindView(R.id.btn_main_game)
    Button btnMainGame;
    @BindView(R.id.btn_main_action)
    Button btnMainAction;
    @BindView(R.id.btn_main_remote)
    Button btnMainRemote;
    @BindView(R.id.btn_main_feed)
    Button btnMainFeed;
    @BindView(R.id.btn_main_programmer)
    Button btnMainProgrammer;
    @BindView(R.id.btn_main_setting)
    Button btnMainSetting;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private BroadcastReceiver broadcastReceiver;
    private BluetoothDevice mDevice;
    /**
     * Created during construction on the main thread, so every runnable posted here runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    BaseApplication baseApplication;
    /**
     * Last two-byte command sent while stepping through the move list.
     */
    private byte[] mSendbytes;
    /**
     * Two-character move codes for today's entry. It stays null until an entry dated today has
     * been received.
     */
    private ArrayList<String> mMoveList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Registers with Aria so the annotated onTaskStart and onTaskComplete methods receive this
        // activity's download events through the generated proxy.
        Aria.download(this).register();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to 0, which leaves isConnected false.
            int connect = intent.getIntExtra("connect", 0);
            if (connect == 1) {
                isConnected = true;
            }
        }

        baseApplication = BaseApplication.getInstance();
        baseApplication.addActivity(this);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Playback starts in onPrepared, after the asynchronous prepare that getData triggers.
        mPlayer.setOnPreparedListener(this);

        getData();
        // The default of 0 means the popup shows on every launch until its cancel button stores 1.
        int voice = (int) SPUtils.get(this, "voice", 0);
        if (voice == 0) {
            // The short delay builds the popup only after onCreate has returned; showPopupWindow
            // adds another 200 ms before showing it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopupWindow();
                }
            }, 100);

        }
    }

    /**
     * Builds a Retrofit client with Gson parsing and RxJava2 call adaptation, then requests the
     * entry list once.
     */
    private void getData() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("http://resource.example/").addConverterFactory(
                GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();
        zhuFuApi = retrofit.create(ZhufuApi.class);
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);

        Observable<ZhuFu> zhuFuObservable = zhuFuApi.getZhuFu();
        // subscribeOn(io) runs the request off the main thread, and observeOn(mainThread) delivers
        // onNext on the UI thread, where views and the player can be used.
        zhuFuObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<ZhuFu>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ZhuFu zhuFu) {
                Log.d("haha", "onNext: " + zhuFu.toString());
                // Reads the stored version here, for each response, so it reflects any download
                // completed since the last fetch.
                mVersion = zhuFu.getVersion();
                mZhufu = (int) SPUtils.get(MainActivity.this, "zhufu", 0);
                List<ZhuFu.BodyBean> body = zhuFu.getBody();
                for (ZhuFu.BodyBean bodyBean : body) {
                    // Takes the file name from the last URL segment and cuts off a four-character
                    // extension. For example, ".../abc.mp3" gives "abc". A last segment shorter
                    // than four characters makes substring throw.
                    String[] split = bodyBean.getAudio().split("/");
                    int length = split.length;
                    String s = split[length - 1];
                    s = s.substring(0, s.length() - 4);
                    // When the file is found, this call also sets mPath, which the playback branch
                    // below reads.
                    boolean isExists = fileIsExists(s);
                    String date = bodyBean.getDate();
                    String nowTime = getNowTime();
                    // The entry date must use the yyyy.MM.dd pattern; a date that fails to parse
                    // never matches today.
                    if (isDateEqual(date, nowTime)) {
                        // A new list is built for each entry dated today, so if several match, the
                        // last one wins.
                        mMoveList = new ArrayList<>();
                        String move = bodyBean.getMove();
                        // Splits the move string into two-character pairs; for example, "0a1b2"
                        // gives "0a" and "1b". The condition i < length - 1 drops an odd trailing
                        // character.
                        for (int i = 0; i < move.length() - 1; i += 2) {
                            mMoveList.add(move.substring(i, i + 2));
                        }

                        // Sends the two-byte command {1, 0xF1} at once and {1, 0x0F} one second
                        // later, both through the same write broadcast action.
                        byte[] bytes = new byte[2];
                        bytes[0] = (byte) 1;
                        bytes[1] = (byte) Integer.valueOf("f1", 16).intValue();
                        Intent intent = new Intent("com.by.ble.action.write");
                        intent.putExtra("text", bytes);
                        sendBroadcast(intent);

                        // btnMainProgrammer is used only to post the delayed send onto the UI
                        // thread.
                        btnMainProgrammer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] bytes = new byte[2];
                                bytes[0] = (byte) 1;
                                bytes[1] = (byte) Integer.valueOf("0f", 16).intValue();
                                Intent intent = new Intent("com.by.ble.action.write");
                                intent.putExtra("text", bytes);
                                sendBroadcast(intent);
                            }
                        }, 1000);
                        if (mPlayer != null) {
                            try {

                                // A stored local file is preferred over streaming from the entry
                                // URL. setDataSource throws if the player is not idle; that
                                // exception is caught and printed. onPause resets the player back
                                // to idle.
                                if (isExists) {
                                    Log.d("haha", "onNext: 播放");
                                    Log.d("haha", "onNext: " + mPath);
                                    mPlayer.setDataSource(mPath);
                                } else {
                                    mPlayer.setDataSource(bodyBean.getAudio());
                                }
                                mPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Downloads only when the file is missing and the stored version differs from
                    // the server's. Once they are equal, a missing file is streamed instead of
                    // downloaded.
                    if (!isExists && mVersion != mZhufu) {
                        Log.d("haha", "onNext: name" + s);
                        // The target external-storage path happydog/<name>.mp3 is the same path
                        // fileIsExists checks.
                        Aria.download(MainActivity.this).load(bodyBean.getAudio()).setDownloadPath(Environment.getExternalStorageDirectory() + "/happydog/" + s + ".mp3").start();
                    }
                }


            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Called through MainActivity$$DownloadListenerProxy when a download begins; it only logs the
     * file name.
     */
    @Download.onTaskStart
    public void onTaskStart(DownloadTask task) {
        Log.d("haha", "开始: " + task.getDownloadEntity().getFileName());
    }

    @Download.onTaskComplete
    public void onTaskComplete(DownloadTask task) {
        // Stores the server version as soon as any one task completes. From then on, mZhufu equals
        // mVersion on later fetches, and getData stops starting downloads for that version.
        SPUtils.put(MainActivity.this, "zhufu", mVersion);
        Log.d("haha", "完成onTaskComplete: " + task.getDownloadEntity().getFileName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isFocus = hasFocus;
    }

    /**
     * Formats the current time with the same yyyy.MM.dd pattern that isDateEqual parses, in the
     * default time zone.
     */
    public static String getNowTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);

    }

    /**
     * Parses both strings and compares their times. If either string fails to parse, the date
     * stays null and the result is false.
     */
    public static boolean isDateEqual(String str1, String str2) {
        boolean isEqual = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date dt1 = null;
        Date dt2 = null;
        try {
            dt1 = sdf.parse(str1);
            dt2 = sdf.parse(str2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dt1 != null && dt2 != null) {
            if (dt1.getTime() == dt2.getTime()) {
                isEqual = true;
            } else {
                isEqual = false;
            }
        }

        return isEqual;
    }

    /**
     * 判断文件是否存在
     */
    public boolean fileIsExists(String strFile) {
        boolean isExists = false;
        try {
            File f = Environment.getExternalStoragePublicDirectory("happydog/" + strFile + ".mp3");
            if (f.exists()) {
                mPath = f.getAbsolutePath();
                isExists = true;
            }
        } catch (Exception e) {
            return isExists;
        }

        return isExists;
    }


    @Override
    protected void onResume() {
        // The icon stays unclickable until the checks below decide that the device is
        // disconnected.
        imgMainConnect.setClickable(false);
        isClicked = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // After 200 ms, re-reads the application's BLE connection flag. If it is false, the
        // connect icon shows the disconnected state again, even if the immediate check below
        // passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isConnect = baseApplication.getBleConnected();
                if (!isConnect) {
                    imgMainConnect.setClickable(true);
                    imgMainConnect.setBackgroundResource(R.mipmap.lanya_duankai);
                    txtMainConnect.setVisibility(View.INVISIBLE);
                }
            }
        }, 200);
        // Shows the disconnected state right away when there is no adapter, the adapter is off, or
        // isConnected is still false.
        if ((mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !isConnected)) {
            imgMainConnect.setClickable(true);
            imgMainConnect.setBackgroundResource(R.mipmap.lanya_duankai);
            txtMainConnect.setVisibility(View.INVISIBLE);
        }
        // Sends the local STOP broadcast on every resume.
        Intent stopIntent = new Intent("action.by.intent.STOP");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(stopIntent);


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested for the music stream and abandoned in onPause.
            mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // A new receiver is created on each resume. onPause unregisters it and sets the field to
        // null, so registrations and removals stay paired.
        broadcastReceiver = new BroadcastReceiver() {
            private Intent mSendIntent;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        // On a successful connection: dismiss any popup, record the device name,
                        // show the connected icon, and send the two-byte command {0x0A, 1}.
                        case "com.by.ble.action.connect.success":
                            if (mPopWindow != null) {
                                mPopWindow.dismiss();
                                mPopWindow = null;
                            }
                            if (curName != null) {
                                baseApplication.setCurBluetoothName(curName);
                            }
                            baseApplication.setConnect(true);
                            imgMainConnect.setClickable(false);
                            txtMainConnect.setClickable(false);

                            isConnected = true;
                            imgMainConnect.setBackgroundResource(R.mipmap.function_logo);
                            txtMainConnect.setVisibility(View.GONE);
                            byte[] bytes = new byte[2];
                            bytes[0] = (byte) Integer.valueOf("0a", 16).intValue();
                            bytes[1] = (byte) Integer.valueOf(1).intValue();
                            Intent mIntent = new Intent("com.by.ble.action.write");
                            mIntent.putExtra("text", bytes);
                            sendBroadcast(mIntent);
                            break;
                        case "com.by.ble.action.connect.failed":
                            Log.e("sendData", "BLE_STATUS = BLE_CONNECT_FAILED");
                            imgMainConnect.setClickable(true);
                            txtMainConnect.setClickable(true);
                            txtMainConnect.setVisibility(View.INVISIBLE);
                            imgMainConnect.setBackgroundResource(R.mipmap.lanya_duankai);
                            break;
                        // Drops every BLE connection, shows the change-device popup, then
                        // broadcasts connect.failed so the failed case here resets the connect
                        // icon.
                        case "com.by.ble.action.change.connect":
                            BleManager.getInstance().disconnectAllDevice();
                            showBleChangePopupWindow();
                            Intent failedIntent = new Intent("com.by.ble.action.connect.failed");
                            sendBroadcast(failedIntent);
                            break;
                        case "com.by.ble.action.read.success":
                            Log.d("haha", "onReceive: 收到祝福回码");
                            byte[] bt = intent.getByteArrayExtra("read");
                            // toHexString yields lowercase without padding, so a first byte of 1
                            // gives "1" and 0xBB gives "bb". Only replies whose first byte is 1
                            // are handled.
                            String hex1 = Integer.toHexString(bt[0] & 0xff);
                            if (hex1.equals("1")) {
                                String id = Integer.toHexString(bt[1] & 0xff);
                                Log.d("haha", "onReceive: 收到第二位指令： " + id);
                                switch (id) {
                                    case "bb":
                                        Log.d("haha", "onReceive: 接收到bb");
                                        // Each "bb" reply advances to the next move. Once
                                        // moveIndex reaches the list size, nothing more is sent
                                        // until a "dd" reply resets it.
                                        moveIndex++;
                                        int size = mMoveList.size();
                                        if (size > moveIndex) {
                                            mSendbytes = new byte[2];
                                            mSendbytes[0] = (byte) 1;
                                            // Integer.valueOf parses the pair as decimal, so "12"
                                            // is sent as byte 12. A pair containing a hex letter
                                            // throws NumberFormatException.
                                            mSendbytes[1] = (byte) Integer.valueOf(mMoveList.get(moveIndex)).intValue();
                                            mSendIntent = new Intent("com.by.ble.action.write");
                                            mSendIntent.putExtra("text", mSendbytes);
                                            sendBroadcast(mSendIntent);
                                        }
                                        break;
                                    case "cc":
                                        Log.d("haha", "onReceive:  发送cc");
                                        break;
                                    case "dd":
                                        Log.d("haha", "onReceive:  发送dd");
                                        // Restarts the sequence: after 100 ms, the move at index 0
                                        // is sent again.
                                        moveIndex= 0;
                                        btnMainProgrammer.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSendbytes = new byte[2];
                                                mSendbytes[0] = (byte) 1;
                                                mSendbytes[1] = (byte) Integer.valueOf(mMoveList.get(moveIndex)).intValue();
                                                Intent mSendIntent = new Intent("com.by.ble.action.write");
                                                mSendIntent.putExtra("text", mSendbytes);
                                                sendBroadcast(mSendIntent);
                                            }
                                        }, 100);
                                        break;
                                }
                            }

                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.connect.success");
        intentFilter.addAction("com.by.ble.action.connect.failed");
        intentFilter.addAction("com.by.ble.action.change.connect");
        intentFilter.addAction("com.by.ble.action.read.success");
        // Registering with BLE_PERMISSION limits delivery to senders that hold that permission.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth prompt started from the connect button or the
        // enable popup.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // Looks for a connected audio device after 1 second, then again at 5 seconds if
                // the first try did not set isConnected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getConnectedDevice();
                    }
                }, 1000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected) {
                            getConnectedDevice();
                        }

                    }
                }, 5000);


            } else {
                // Bluetooth was not enabled: show the disconnected state and, after 200 ms, offer
                // the enable popup.
                isConnected = false;
                imgMainConnect.setClickable(true);
                imgMainConnect.setBackgroundResource(R.mipmap.lanya_duankai);
                txtMainConnect.setVisibility(View.INVISIBLE);
                Log.d("haha", "onActivityResult: 失败");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBlePopupWindow();
                    }
                }, 200);

            }

        } else if (requestCode == 2) {//影院返回
            if (resultCode == RESULT_OK) {

                // The short delay lets the broadcast go out after the activity has resumed, so the
                // receiver registered in onResume handles change.connect.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.by.ble.action.change.connect");
                        sendBroadcast(intent);
                    }
                }, 20);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Stops BleService and starts a legacy LE scan; the scan is stopped after 15 seconds, or
     * earlier by connectBle.
     */
    private void scanLeDevice() {
        Intent intent = new Intent(this, BleService.class);
        stopService(intent);
        mHandler.postDelayed(() -> {
            mScanning = false;
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }, 15000);
        mScanning = true;
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Replaces any open popup with the change-device layout. The popup is shown after 200 ms, and
     * only if no other code has cleared mPopWindow in the meantime.
     */
    private void showBleChangePopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        final int width = wm.getDefaultDisplay().getWidth();
        final int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.change_ble, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPopWindow != null) {
                    mPopWindow.showAtLocation(btnMainProgrammer, Gravity.CENTER, width, 0);
                }
            }
        }, 200);

    }

    /**
     * Shows the enable-Bluetooth popup. Cancel resets the connect icon and clears isConnected.
     * Setting launches the system enable request with code 1, which onActivityResult handles.
     */
    private void showBlePopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        final int width = wm.getDefaultDisplay().getWidth();
        final int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.popup_enable_bluetooth, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        View viewCancle = contentView.findViewById(R.id.txt_cancle);
        View viewSetting = contentView.findViewById(R.id.txt_setting);
        viewCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpening = false;
                imgMainConnect.setClickable(true);
                imgMainConnect.setBackgroundResource(R.mipmap.lanya_duankai);
                txtMainConnect.setVisibility(View.INVISIBLE);
                mPopWindow.dismiss();
                isConnected = false;
            }
        });
        viewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //去打开蓝牙
                mPopWindow.dismiss();
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,
                        1);
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPopWindow.showAtLocation(btnMainProgrammer, Gravity.CENTER, width, 0);
            }
        }, 200);

    }

    /**
     * Shows the startup popup. Cancel stores voice = 1 so onCreate stops showing it; setting only
     * dismisses, so the popup returns on the next launch.
     */
    private void showPopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        final int width = wm.getDefaultDisplay().getWidth();
        final int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.popup_app, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        View viewCancle = contentView.findViewById(R.id.txt_cancle);
        View reController = contentView.findViewById(R.id.relative_layout_popup_app);
        View viewSetting = contentView.findViewById(R.id.txt_setting);
        viewCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored 1 suppresses the popup on later launches; onCreate checks for 0.
                SPUtils.put(MainActivity.this, "voice", 1);
                mPopWindow.dismiss();
            }
        });
        viewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPopWindow.showAtLocation(btnMainProgrammer, Gravity.CENTER, width, 0);
            }
        }, 200);

    }

    // device scan callback.
    final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(() -> {
                                String address = device.getAddress();
                                Log.d("haha", "onLeScan:address " + address);
                                String name = device.getName();
                                Log.d("haha", "onLeScan: " + name);
                                // Only names longer than 8 characters that contain one of three
                                // fixed substrings are considered. Their last seven characters
                                // must match connectname, either as-is or after the per-character
                                // shift.
                                if (name != null && name.length() > 8) {
                                    if (name.contains("blEP") || name.contains("tbzble") || name.contains("tbz_ble")) {

                                        String substring = name.substring(name.length() - 7, name.length());

                                        if (substring.equals(connectname)) {
                                            connectBle(device);
                                        } else {
                                            // every character after the first is shifted by 49
                                            StringBuilder stringBuilder = new StringBuilder();
                                            for (int i = 0; i < substring.length(); i++) {
                                                char c = substring.charAt(i);
                                                if (i == 0) {
                                                    stringBuilder.append(c);
                                                } else {
                                                    // For example, a 'b' (98) becomes '1' (49). The
                                                    // first character is kept unchanged.
                                                    int charValue = c;
                                                    charValue -= 49;
                                                    stringBuilder.append((char) charValue);
                                                }
                                            }
                                            if (stringBuilder.toString().equals(connectname)) {
                                                connectBle(device);
                                            }
                                        }

                                    }
                                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                    // Above API 25, an unnamed device is accepted only when
                                    // curName starts with the expected seven-character prefix and
                                    // commonAddress is known.
                                    if (name == null) {
                                        if (curName != null && curName.length() >= 7) {
                                            String substring = curName.substring(0, 7);
                                            if (substring.equals("PiggyGo")) {
                                                if (commonAddress != null) {
                                                    String[] split1 = commonAddress.split(":");
                                                    String[] split2 = device.getAddress().split(":");
                                                    //比较
                                                    isPaired = false;
                                                    // Compares every colon-separated octet of the two
                                                    // addresses against every other. A single shared
                                                    // octet in any position counts as a match; for
                                                    // example, "AA:BB" and "CC:BB" match on "BB".
                                                    for (int i = 0; i < split1.length; i++) {
                                                        for (int j = split2.length - 1; j >= 0; j--) {
                                                            if (split1[i].equals(split2[j])) {
                                                                isPaired = true;
                                                            }
                                                        }
                                                    }
                                                    if (isPaired) {//地址匹配才连接
                                                        connectBle(device);
                                                    }
                                                }
                                            }
                                        }
                                    }


                                }


                            }
                    );
                }
            };
    /**
     * Time of the last back press. Starting at 0 means the first press always shows the hint.
     */
    long start = 0;

    @OnClick({R.id.txt_main_connect, R.id.btn_main_story
            , R.id.btn_main_game, R.id.btn_main_feed, R.id.btn_main_action, R.id.btn_main_remote
            , R.id.btn_main_setting, R.id.btn_main_theatre, R.id.btn_main_programmer, R.id.img_main_connect})
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {

            case R.id.img_main_connect:
            case R.id.txt_main_connect:

                // Switches to the connecting icon right away. If the adapter is already on, the
                // click does nothing more here.
                imgMainConnect.setBackgroundResource(R.mipmap.lanya_lianjie_bg);
                txtMainConnect.setVisibility(View.VISIBLE);
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            1);
                    return;

                }
                break;
            case R.id.btn_main_story:
                intent = new Intent(MainActivity.this, MusicCategoryActivity.class);
                break;
            case R.id.btn_main_game:
                intent = new Intent(MainActivity.this, RhythmActivity.class);
                break;
            case R.id.btn_main_feed:
                intent = new Intent(MainActivity.this, FeedActivity.class);
                break;
            case R.id.btn_main_action:
                intent = new Intent(MainActivity.this, ActionActivity.class);
                break;
            case R.id.btn_main_remote:
                intent = new Intent(MainActivity.this, RemoteControlActivity.class);
                break;
            case R.id.btn_main_setting:
                intent = new Intent(MainActivity.this, SettingActivity.class);
                break;
            case R.id.btn_main_theatre:
                // After 20 ms, sends {7, 0xF1} and then the close broadcast. The theater screen is
                // started with request code 2, and intent is set to null so it is not started a
                // second time below.
                intent = new Intent(MainActivity.this, TheaterActivity.class);
                new Handler().postDelayed(() -> {
                    byte[] bytes = new byte[2];
                    bytes[0] = (byte) 7;
                    bytes[1] = (byte) Integer.valueOf("f1", 16).intValue();
                    Intent mIntent = new Intent("com.by.ble.action.write");
                    mIntent.putExtra("text", bytes);
                    sendBroadcast(mIntent);

                    Intent intent2 = new Intent("com.by.ble.action.close");
                    sendBroadcast(intent2);

                }, 20);
                startActivityForResult(intent, 2);
                intent = null;
                break;
            case R.id.btn_main_programmer:
                intent = new Intent(MainActivity.this, ProgrammSelectActivity.class);

                break;
        }
        if (intent != null) {
            startActivity(intent);
        }


    }

    @Override
    public void onBackPressed() {

        long end = System.currentTimeMillis();
        // Two presses within 2 seconds exit: the auto-connect service is stopped and the
        // application's exit runs. Otherwise the hint shows and the timer restarts.
        if (end - start > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            start = System.currentTimeMillis();
        } else {
            stopService(new Intent(this, BleAutoConnectService.class));
            BaseApplication.getInstance().exit();
        }

    }

    /**
     * Checks A2DP, then HEADSET, then HEALTH, and takes the first profile that reports
     * STATE_CONNECTED. If none does, only the hint toast is shown.
     */
    private void getConnectedDevice() {
        if (mBluetoothAdapter != null) {
            int state2A = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int stapeHead = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int stateHealth = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            int connectedProfile = -1;
            if (state2A == BluetoothAdapter.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.A2DP;
            } else if (stapeHead == BluetoothAdapter.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.HEADSET;
            } else if (stateHealth == BluetoothAdapter.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.HEALTH;
            }
            if (connectedProfile != -1) {
                mBluetoothAdapter.getProfileProxy(MainActivity.this, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {

                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice device : mDevices) {
                                // Each connected device whose name is longer than 8 characters and
                                // starts with the expected prefix overwrites curName, connectname
                                // (its last seven characters) and commonAddress, so the last match
                                // wins.
                                if (device.getName() != null && device.getName().length() > 8 && device.getName().substring(0, 7).equals("PiggyGo")) {
                                    curName = device.getName();
                                    connectname = device.getName();
                                    commonAddress = device.getAddress();
                                    connectname = connectname.substring(connectname.length() - 7, connectname.length());
                                    BaseApplication.getInstance().setBluetoothMac(commonAddress);
                                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                                }

                            }

                            // connectname is a field, so a value left from an earlier lookup also
                            // counts as found here.
                            if (connectname == null || connectname.isEmpty()) {
                                mBluetoothAdapter.closeProfileProxy(profile, proxy);
                                if (!isToast) {
                                    isToast = true;
                                    Toast.makeText(MainActivity.this, "请将手机蓝牙连接PuppyGo", Toast.LENGTH_SHORT).show();
                                    // The flag clears after 2.5 seconds, so repeated lookups
                                    // inside that window show no more toasts.
                                    btnMainProgrammer.postDelayed(() -> isToast = false, 2500);
                                }

                            }
                        } else {
                            mBluetoothAdapter.closeProfileProxy(profile, proxy);
                            if (!isToast) {
                                isToast = true;
                                Toast.makeText(MainActivity.this, "请将手机蓝牙连接PiggyGo", Toast.LENGTH_SHORT).show();
                                btnMainProgrammer.postDelayed(() -> isToast = false, 2500);
                            }
                        }
                    }
                }, connectedProfile);


            } else {
                if (!isToast) {
                    isToast = true;
                    Toast.makeText(MainActivity.this, "请将手机蓝牙连接PuppyGo", Toast.LENGTH_SHORT).show();
                    btnMainProgrammer.postDelayed(() -> isToast = false, 2500);
                }
            }
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Saves the device in the application and starts BleService with its address. It then stops
     * scanning and, after 200 ms, broadcasts the connect action.
     */
    private void connectBle(BluetoothDevice device) {
        mDevice = device;
        BaseApplication.getInstance().setmDevice(device);
        Intent intent = new Intent(this, BleService.class);
        intent.putExtra("bleAdress", mDevice.getAddress());
        startService(intent);

        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.by.ble.action.connect");
                sendBroadcast(intent);
            }
        }, 200);

    }

    @Override
    protected void onPause() {
        // Unregisters the receiver and sets the field to null, so the next onResume can register a
        // fresh one without duplicates.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (mPlayer != null) {
            // Resetting returns the player to idle, so the next getData can call setDataSource
            // again.
            mPlayer.reset();
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources; it is not used after this point.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }
}
