/*
 * Theme screen for the theme chosen by the "theme" extra, driven entirely through broadcasts.
 * Commands leave as "com.by.ble.action.write" with the bytes in "text", and incoming data is read
 * from "com.by.ble.action.read.success". Each resume sends "06f1", each touch button sends "06"
 * followed by a theme byte and a touch byte, and the return icon sends "06f2" and finishes. The
 * receiver registered in onCreate is unregistered in onDestroy, matching the activity's lifetime.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.utils.CHexConver;

public class ThemeSetActivity extends BaseActivity {

    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;
    @BindView(R.id.imgThemeSetUp)
    ImageView mImgThemeSetUp;
    @BindView(R.id.btnTouchHead)
    ImageView mBtnTouchHead;
    @BindView(R.id.btnTouchChin)
    ImageView mBtnTouchChin;
    @BindView(R.id.btnTouchBack)
    ImageView mBtnTouchBack;
    @BindView(R.id.imgOriginaSound)
    ImageView mImgOriginaSound;
    @BindView(R.id.tvThemeTitle)
    TextView mTvThemeTitle;
    /**
     * Read once in onCreate; it picks both the title and the second command byte.
     */
    private int mThemeId;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_set);
        ButterKnife.bind(this);

        // A missing extra falls back to 0; values other than 0 and 1 keep the layout's own title.
        mThemeId = getIntent().getIntExtra("theme",0);
        switch (mThemeId) {
            case 0:
                mTvThemeTitle.setText("原声主题");
                break;
            case 1:
                mTvThemeTitle.setText("人声主题");
                break;
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching on a String throws on null, but the filter below admits only this
                // action, so the action here is never null.
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":
                        byte[] b = intent.getByteArrayExtra("read");
                        String s = CHexConver.bytesToHex(b);
                        if (s.equals("06" + "bb")) {
                        } else if (s.equals("06" + "c1")) {
                        } else if (s.equals("06" + "c2")) {
                        } else if (s.equals("06" + "c3")) {
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        // Registered with BaseApplication.BLE_PERMISSION, so only broadcasters holding that
        // permission reach this receiver.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        byte[] bytes = CHexConver.hexStr2Bytes("06" + "f1");
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
    }

    @OnClick({R.id.img_return_game, R.id.imgThemeSetUp, R.id.btnTouchHead, R.id.btnTouchChin, R.id.btnTouchBack, R.id.imgOriginaSound, R.id.tvThemeTitle})
    public void onViewClicked(View view) {
        String cmd = "06";
        Intent intent = new Intent("com.by.ble.action.write");

        // Theme byte: 0 gives "01", 1 gives "02", 2 gives "03". Any other value leaves "06", so a
        // touch would send only four hex digits, such as "0601".
        switch (mThemeId) {
            case 0:
                cmd += "01";
                break;
            case 1:
                cmd += "02";
                break;
            case 2:
                cmd += "03";
                break;
        }
        // Theme 1 with the back button traces to "06" + "02" + "03" = "060203". imgOriginaSound
        // and tvThemeTitle are listed in @OnClick but have no case, so tapping them sends nothing.
        switch (view.getId()) {
            case R.id.img_return_game:
                // The exit command ignores the theme byte and is sent before finish, so it goes
                // out while the screen is still alive.
                byte[] bytes = CHexConver.hexStr2Bytes("06" + "f2");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                finish();
                break;
            case R.id.imgThemeSetUp:
                bytes = CHexConver.hexStr2Bytes(cmd + "04");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                break;
            case R.id.btnTouchHead:
                bytes = CHexConver.hexStr2Bytes(cmd + "01");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                break;
            case R.id.btnTouchChin:
                bytes = CHexConver.hexStr2Bytes(cmd + "02");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                break;
            case R.id.btnTouchBack:
                bytes = CHexConver.hexStr2Bytes(cmd + "03");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; unregistering here keeps the receiver from
        // outliving the activity.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
