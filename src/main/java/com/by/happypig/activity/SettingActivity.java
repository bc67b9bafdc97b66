/*
 * Drives the settings screen: it scans for BLE devices whose names match a few fixed substrings,
 * lists them in a popup, and on a tap starts BleService with the chosen address and then
 * broadcasts a connect request. Commands to the device leave as byte arrays in broadcasts on the
 * write action. Replies arrive through a receiver that is registered in onResume and dropped in
 * onPause, and each resume also sends bytes 8 and 4. Replies whose first byte is 8 set the battery
 * bar (once only), the highlighted volume button and the theme checkbox. The other buttons open
 * full-screen popups for about, FAQ, feedback upload over Retrofit and RxJava, and a phone call,
 * and every popup is held in the shared mPopWindow field.
 */
package com.by.happypig.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.adapter.BleListAdapter;
import com.by.happypig.adapter.QuestionAdapter;
import com.by.happypig.api.FeedBackApi;
import com.by.happypig.bean.FeedBack;
import com.by.happypig.bean.Question;
import com.by.happypig.service.BleService;
import com.by.happypig.utils.CHexConver;
import com.by.happypig.utils.Utils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the item-child click listener so that taps inside rows of the device list, wired up
 * in showBlePopupWindow, reach onItemChildClick.
 */
public class SettingActivity extends AppCompatActivity implements BaseQuickAdapter.OnItemChildClickListener {

    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;
    @BindView(R.id.img_setting_ble)
    ImageView imgSettingBle;
    @BindView(R.id.img_setting_vloumn_1)
    ImageView imgSettingVloumn1;
    @BindView(R.id.img_setting_vloumn_2)
    ImageView imgSettingVloumn2;
    @BindView(R.id.img_setting_vloumn_3)
    ImageView imgSettingVloumn3;
    @BindView(R.id.img_setting_about)
    ImageView imgSettingAbout;
    @BindView(R.id.img_setting_question)
    ImageView imgSettingQuestion;
    @BindView(R.id.img_setting_policy)
    ImageView imgSettingPolicy;
    @BindView(R.id.img_setting_contact)
    ImageView imgSettingContact;
    @BindView(R.id.txt_setting_ble)
    TextView txtSettingBle;
    @BindView(R.id.txt_setting_electric)
    TextView txtSettingElectric;
    @BindView(R.id.txt_setting_volumn)
    TextView txtSettingVolumn;
    @BindView(R.id.cb_set_theme)
    CheckBox mCbSetTheme;
    @BindView(R.id.progress_bar_electric)
    ProgressBar progressBarElectric;
    @BindView(R.id.tvVersion)
    TextView mTvVersion;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from startLeScan until the 30 second timeout or an explicit stop; the scan button and
     * onItemChildClick check it before stopping.
     */
    private boolean mScanning;
    private Handler mHandler = new Handler();
    /**
     * Holds only the most recently shown popup, so every dismiss handler and the connect-success
     * broadcast close whichever popup was opened last.
     */
    private PopupWindow mPopWindow;
    private ArrayList<BluetoothDevice> mbleList;
    private BleListAdapter bleListAdapter;
    private BluetoothDevice mDevice;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Reused for every write broadcast in this class; onItemChildClick uses a local Intent of the
     * same name instead.
     */
    private Intent intent;
    private EditText feedback, phoneEmail;
    private FeedBackApi feedBackApi;
    List<Question> mQuestionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must run after setContentView so the @BindView fields are filled; mTvVersion is used on
        // the next line.
        ButterKnife.bind(this);
        mTvVersion.setText("版本号:" + BaseApplication.getInstance().getVersion());
        // From Android 6.0, BLE scans return results only if a location permission is granted, so
        // coarse location is requested at runtime with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(this.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // A missing or disabled adapter launches the system enable-Bluetooth prompt; this screen
        // carries on without waiting for the result.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }


    }



    /**
     * One shared callback instance, because stopLeScan must receive the same object that was
     * passed to startLeScan.
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results are posted to the UI thread so the adapter is changed only there;
            // bleListAdapter is assigned in showBlePopupWindow, which the scan button calls right
            // after starting the scan.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("haha", "onLeScan:  "+device.getName()+" : "+rssi+" : "+device.getAddress());
                    String name=device.getName();
                    if(name!=null) {
                        String mac=device.getAddress();
                        Log.d("haha", "run: "+mac);
                        // Devices with no name, or a name containing none of these four
                        // substrings, are ignored.
                        if (name.contains("blEP") || name.contains("PiggyGo") || name.contains("tbzble") || name.contains("tbz_ble")) {
                            List<BluetoothDevice> list = bleListAdapter.getData();
                            if (list.size() > 0) {
                                // Both branches add the device only if it is not already listed,
                                // so repeated advertisements from the same device do not create
                                // duplicate rows.
                                if (!list.contains(device)) {
                                    bleListAdapter.addData(device);
                                }
                            } else {
                                bleListAdapter.addData(device);
                            }
                        }
                    }

                }
            });
        }
    };
    /**
     * true starts a scan and schedules a stop 30 seconds later; false stops at once. The delayed
     * stop is not cancelled by a manual stop.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The timeout runnable stops the scan 30000 ms after it started, even if a device was
            // picked earlier.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, 30000);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * One ButterKnife handler serves all these views; txt_setting_ble and txt_setting_volumn are
     * bound here but have no case below, so clicks on them do nothing.
     */
    @OnClick({R.id.img_return_game, R.id.img_setting_ble, R.id.img_setting_vloumn_1, R.id.img_setting_vloumn_2, R.id.img_setting_vloumn_3, R.id.cb_set_theme,
            R.id.img_setting_about, R.id.img_setting_question, R.id.img_setting_policy, R.id.img_setting_contact,
            R.id.txt_setting_ble, R.id.txt_setting_volumn})
    public void onClick(View view) {
        // Default packet for the volume buttons: the first byte is 8 and each button fills in the
        // second.
        byte[] data = {8, 0};
        switch (view.getId()) {
            case R.id.cb_set_theme:
                String text;
                // The click has already toggled the checkbox, so isChecked is the new state:
                // unchecked sends the hex text "0805" and checked sends "0806", both converted to
                // bytes before broadcasting.
                if (!mCbSetTheme.isChecked()) {
                    text = "0805";
                } else {
                    text = "0806";
                }
                data = CHexConver.hexStr2Bytes(text);
                intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", data);
                sendBroadcast(intent);
                break;
            case R.id.img_return_game://退出
                finish();
                break;
            case R.id.img_setting_ble://搜索蓝牙设备
                // A running scan is stopped before a new one starts with the same callback; the
                // new popup then replaces the list with an empty one.
                if (mScanning) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                scanLeDevice(true);
                showBlePopupWindow();
                break;
            case R.id.img_setting_vloumn_1://小
                // Resetting all three images first leaves only the tapped button highlighted.
                clearClick();
                imgSettingVloumn1.setImageResource(R.mipmap.more_volume_xiao_click);
                // Button 1 writes 8,3, button 2 writes 8,2 and button 3 writes 8,1; each write is
                // followed 200 ms later by stopAction.
                data[1] = 3;
                intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", data);
                sendBroadcast(intent);
                stopAction();
                break;
            case R.id.img_setting_vloumn_2://中
                clearClick();
                imgSettingVloumn2.setImageResource(R.mipmap.more_volume_zhong_click);
                data[1] = 2;
                intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", data);
                sendBroadcast(intent);
                stopAction();
                break;
            case R.id.img_setting_vloumn_3://大
                clearClick();
                imgSettingVloumn3.setImageResource(R.mipmap.more_volume_da_click);
                data[1] = 1;
                intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", data);
                sendBroadcast(intent);
                stopAction();
                break;
            case R.id.img_setting_about:
                showPopupWindow();
                break;
            case R.id.img_setting_question:
                showQuestionPopupWindow();
                break;
            case R.id.img_setting_policy:
                showFeedbackPopupWindow();
                break;
            case R.id.img_setting_contact:
                showPhonePopupWindow();
                break;
        }
    }

    private void stopAction() {
        // Created on the UI thread during a click, so the runnable runs there 200 ms after the
        // volume write, keeping the two writes in that order.
        new Handler().postDelayed(() -> {
            // Integer.valueOf("f2", 16) is 242, and the cast keeps the low eight bits, giving byte
            // 0xF2 (-14 as a signed Java byte); the packet is 7, 0xF2.
            byte[] data = {7, (byte) Integer.valueOf("f2", 16).intValue()};
            intent = new Intent("com.by.ble.action.write");
            intent.putExtra("text", data);
            sendBroadcast(intent);
        }, 200);
    }

    /**
     * Restores the unselected image of all three volume buttons; used before a tap and before
     * applying a volume received from the device.
     */
    private void clearClick() {
        imgSettingVloumn1.setImageResource(R.drawable.btn_setting_volume_1);
        imgSettingVloumn2.setImageResource(R.drawable.btn_setting_volume_2);
        imgSettingVloumn3.setImageResource(R.drawable.btn_setting_volume_3);
    }

    //显示搜索的蓝牙设配
    private void showBlePopupWindow() {
        // A new empty list on every open means the popup shows only devices found by the scan that
        // has just started.
        mbleList = new ArrayList<>();
        //设置布局
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();  //屏幕宽度
        int height = wm.getDefaultDisplay().getHeight();  //屏幕高度
        View contentView = getLayoutInflater().inflate(R.layout.action_group_popup, null);
        mPopWindow = new PopupWindow(contentView, width, height, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        final RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(R.id.action_list);
        ImageView actionReturn = (ImageView) contentView.findViewById(R.id.action_return);
        TextView imgTitle = (TextView) contentView.findViewById(R.id.img_title);
        imgTitle.setText("蓝牙名称");
        actionReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        //初始化搜索出来的对象
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        bleListAdapter = new BleListAdapter(R.layout.programe_music_list, mbleList);
        mRecyclerView.setAdapter(bleListAdapter);
        // Child-view clicks in the device rows go to onItemChildClick on this activity.
        bleListAdapter.setOnItemChildClickListener(this);
        bleListAdapter.notifyDataSetChanged();
        mPopWindow.showAtLocation(imgSettingBle, Gravity.CENTER, width, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is built on every resume and is unregistered in onPause, so at most one
        // is active while the screen is visible.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":
                        final byte[] b = intent.getByteArrayExtra("read");
                        // & 0xFF turns the signed byte into 0..255 before formatting. toHexString
                        // does not pad, so 0x08 becomes "8", not "08", and that is why the
                        // comparison uses "8".
                        String commandSet = Integer.toHexString(b[0] & 0xFF);
                        CHexConver.bytesToHex(b);
                        if (commandSet.equals("8")) {
                            SettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //电量显示
                                    String battery = Integer.toHexString(b[1] & 0xFF);
                                    Log.d("haha", "run: " + battery);
                                    switch (battery) {
                                        case "21":
                                        case "22":
                                        case "23":
                                            setElectircProgress(10, getResources().getColor(R.color.progress_electric_low_color));
                                            break;
                                        case "24":
                                        case "25":
                                            setElectircProgress(20, getResources().getColor(R.color.progress_electric_low_color));
                                            break;
                                        case "26":
                                            setElectircProgress(30, getResources().getColor(R.color.progress_electric_middle_color));
                                            break;
                                        case "27":
                                            setElectircProgress(50, getResources().getColor(R.color.progress_electric_middle_color));
                                            break;
                                        case "28":
                                            setElectircProgress(75, getResources().getColor(R.color.progress_electric_high_color));
                                            break;
                                        case "29":
                                            setElectircProgress(90, getResources().getColor(R.color.progress_electric_high_color));
                                            break;
                                        case "2a":
                                            setElectircProgress(100, getResources().getColor(R.color.progress_electric_high_color));
                                            break;
                                        case "2b":
                                            setElectircProgress(100, getResources().getColor(R.color.progress_electric_high_color));
                                            break;
                                        default:
                                            setElectircProgress(100, getResources().getColor(R.color.progress_electric_high_color));
                                            break;
                                    }
                                    //音量
                                    clearClick();
                                    // Volume is read only when a third byte exists. An incoming 1
                                    // highlights the first button, 2 the second and 3 the third.
                                    if (b.length > 2) {
                                        String volume = Integer.toHexString(b[2] & 0xFF);
                                        switch (volume) {
                                            case "1":
                                                imgSettingVloumn1.setImageResource(R.mipmap.more_volume_xiao_click);
                                                break;
                                            case "2":
                                                imgSettingVloumn2.setImageResource(R.mipmap.more_volume_zhong_click);
                                                break;
                                            case "3":
                                                imgSettingVloumn3.setImageResource(R.mipmap.more_volume_da_click);
                                                break;
                                        }
                                    }
                                    // Theme is read only from a fourth byte: 1 unchecks, 2 checks,
                                    // and any other value leaves the checkbox as it was.
                                    // setChecked does not trigger the OnClick handler, so nothing
                                    // is written back.
                                    if (b.length > 3) {
                                        String theme = Integer.toHexString(b[3] & 0xFF);
                                        switch (theme) {
                                            case "1":
                                                mCbSetTheme.setChecked(false);
                                                break;
                                            case "2":
                                                mCbSetTheme.setChecked(true);
                                                break;
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case "com.by.ble.action.connect.success":
                        // Connection success closes whatever popup mPopWindow currently holds,
                        // normally the device list opened for the scan.
                        if (mPopWindow != null) {
                            mPopWindow.dismiss();
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        intentFilter.addAction("com.by.ble.action.connect.success");
        // Passing BaseApplication.BLE_PERMISSION means only senders that hold that permission can
        // deliver these actions to the receiver.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
        // This write is sent after the receiver is registered, so any reply broadcast on the read
        // action is not missed.
        byte[] data = {8, 4};
        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", data);
        sendBroadcast(intent);
    }

    /**
     * Set once by setElectircProgress and never reset in this class, so later battery values are
     * logged but never change the bar, even across resumes.
     */
    private boolean isShowClectirc=false;
    //设置电量显示的进度和颜色
    private void setElectircProgress(int i, int color) {
        Log.d("haha", "setElectircProgress: "+i);
        //只显示一次电量
        if(!isShowClectirc) {
            isShowClectirc = true;
            // A solid colour clipped horizontally from the left, so with ProgressBar's default
            // maximum of 100 a value i fills i percent of the bar's width in that colour.
            ClipDrawable drawable = new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBarElectric.setProgressDrawable(drawable);
            progressBarElectric.setProgress(i);
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // position indexes the adapter's data, which holds the BluetoothDevice objects added by
        // the scan callback.
        mDevice = (BluetoothDevice) adapter.getItem(position);
        Intent intent = new Intent(this, BleService.class);
        // Passes the chosen device's MAC address to the service under the key "bleAdress", exactly
        // as spelled.
        intent.putExtra("bleAdress", mDevice.getAddress());
        startService(intent);
        // Scanning stops once a device is picked; the 30 second delayed stop still runs later and
        // calls stopLeScan again.
        if(mScanning){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning=false;
        }
        // Posted through a view so it runs on the UI thread 200 ms after startService, not in the
        // same step.
        imgSettingBle.postDelayed(()-> {
            Intent intent1 = new Intent("com.by.ble.action.connect");
            sendBroadcast(intent1);
        }, 200);
    }


    private void showPhonePopupWindow() {
        //设置布局
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();  //屏幕宽度
        int height = wm.getDefaultDisplay().getHeight();  //屏幕高度
        View contentView = getLayoutInflater().inflate(R.layout.popup_setting_phone, null);
        // MATCH_PARENT in both directions makes the popup cover the screen. The width read above
        // is used only as the x offset in showAtLocation.
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        View cancel = contentView.findViewById(R.id.cancle_save);
        View sure = contentView.findViewById(R.id.sure_save);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + "400-555-0100"));
                // A call is placed only if CALL_PHONE is already granted. Otherwise the permission
                // is requested with code 2, this tap places no call, and the popup stays open.
                if (ActivityCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                    if (mPopWindow != null) {
                        mPopWindow.dismiss();
                    }
                } else {
                    ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 2);
                }
            }
        });
        mPopWindow.showAtLocation(imgSettingContact, Gravity.CENTER, width, 0);
    }

    @Override
    protected void onPause() {
        // The null check and the reset below make one unregister match each registration made in
        // onResume.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onPause();
    }

    //显示关于我们的弹出
    private void showPopupWindow() {
        //设置布局
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();  //屏幕宽度
        int height = wm.getDefaultDisplay().getHeight();  //屏幕高度
        View contentView = getLayoutInflater().inflate(R.layout.popup_setting_us, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        ImageView imgPopupReturn = (ImageView) contentView.findViewById(R.id.btn_popup_setting_return);
        imgPopupReturn.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });
        mPopWindow.showAtLocation(imgSettingAbout, Gravity.CENTER, width, 0);

    }

    //显示常见问题
    private void showQuestionPopupWindow() {
        //设置布局
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();  //屏幕宽度
        View contentView = getLayoutInflater().inflate(R.layout.popup_setting_question, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        ImageView imgPopupReturn = (ImageView) contentView.findViewById(R.id.btn_popup_setting_return);
        imgPopupReturn.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });
        RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(R.id.question_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mQuestionList = new ArrayList<>();
        // Titles and contents are paired by index, so the content array needs at least as many
        // entries as the title array, or the loop throws ArrayIndexOutOfBoundsException.
        String[] title = getResources().getStringArray(R.array.text_question_title);
        String[] cont = getResources().getStringArray(R.array.text_question_content);
        for (int i = 0; i < title.length; i++) {
            mQuestionList.add(new Question(title[i], cont[i]));
        }
        QuestionAdapter adapter = new QuestionAdapter(R.layout.item_question, mQuestionList);
        mRecyclerView.setAdapter(adapter);
        mPopWindow.showAtLocation(imgSettingAbout, Gravity.CENTER, width, 0);
    }

    //显示反馈
    private void showFeedbackPopupWindow() {
        //设置布局
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();  //屏幕宽度
        int height = wm.getDefaultDisplay().getHeight();  //屏幕高度
        View contentView = getLayoutInflater().inflate(R.layout.popup_setting_feedback, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        ImageView imgPopupReturn = (ImageView) contentView.findViewById(R.id.btn_popup_setting_return);
        imgPopupReturn.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });
        ImageView imgPopupSend = (ImageView) contentView.findViewById(R.id.btn_popup_setting_send);
        // The send button reads the two fields below only when tapped, so they are assigned before
        // any click can happen.
        imgPopupSend.setOnClickListener(v -> postFeedback());
        // Stored in fields so postFeedback can read them; they always belong to the latest
        // feedback popup.
        feedback = (EditText) contentView.findViewById(R.id.edit_feedbak);
        phoneEmail = (EditText) contentView.findViewById(R.id.edit_phone_email);

        mPopWindow.showAtLocation(imgSettingAbout, Gravity.CENTER, width, 0);

    }

    //发送反馈
    private void postFeedback() {
        Map<String, String> feedbackMap = new HashMap<>();
        String contact = phoneEmail.getText().toString();
        String content = feedback.getText().toString();
        // Empty content stops with a toast before any request. A non-empty contact must pass the
        // email check or the mobile check, or it also stops with a toast; for example, "abc" sends
        // nothing.
        if (content.equals("")) {
            Utils.Toast(this, "您还没有填写反馈内容");
            return;
        } else if (!contact.equals("")) {
            if (Utils.isEmail(contact)) {
                // With a valid contact only the matching key, email or phone, goes into the map.
                feedbackMap.put("email", contact);
            } else if (Utils.isMobileNO(contact)) {
                feedbackMap.put("phone", contact);
            } else {
                Utils.Toast(this, "请填写正确的联系方式");
                return;
            }
        } else {
            // With no contact, both keys are sent as empty strings.
            feedbackMap.put("email", "");
            feedbackMap.put("phone", "");
        }
        feedbackMap.put("os_version", "android_" + Utils.getSystemVersion());
        feedbackMap.put("device", Utils.getPhoneModel());
        feedbackMap.put("content", content);
        feedbackMap.put("city", "dog");
        new JSONObject(feedbackMap);
        // A new Retrofit instance and API proxy are built for each send, with Gson for bodies and
        // RxJava2 call adapters so the call returns an Observable.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("http://feedback.example")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();
        feedBackApi = retrofit.create(FeedBackApi.class);
        Observable<FeedBack> observable = feedBackApi.postFeedback(feedbackMap);
        // The request runs on the io scheduler and results come back on the main thread, so onNext
        // can dismiss the popup directly.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FeedBack>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(FeedBack mFeedBack) {
                        // Only rc 200 closes the popup. Any other code leaves it open with the
                        // typed text kept, and no message is shown.
                        if (mFeedBack.getRc() == 200) {
                            mPopWindow.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parsing errors are only printed; the user gets no feedback
                        // and the popup stays open.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
}
