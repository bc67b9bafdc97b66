/*
 * Drives a remote-control screen by turning view events and button presses into byte messages
 * broadcast under com.by.ble.action.write. Events from RemoteControlView arrive through
 * onRemoteListener, and sendAction maps them to a second byte. The six call buttons send fixed
 * values from onClick. While the screen is resumed, a receiver registered with
 * BaseApplication.BLE_PERMISSION listens for com.by.ble.action.read.success replies and shows or
 * hides txtNotification depending on their bytes. onResume and onStop each broadcast a message
 * with first byte 3, with second bytes 241 and 242 respectively.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.view.RemoteControlView;

public class RemoteControlActivity extends AppCompatActivity implements RemoteControlView.RemoteListener {
    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;
    @BindView(R.id.control_btn_bg)
    ImageView controlBtnBg;
    @BindView(R.id.remote_surface_view)
    RemoteControlView remoteSurfaceView;

    /**
     * Scratch fields reused by onResume and onStop for the message they broadcast; integer keeps
     * the last value sent by a call button.
     */
    private byte[] bytes;
    private Integer integer;
    @BindView(R.id.txt_notification)
    TextView txtNotification;
    @BindView(R.id.btn_remote_call_1)
    Button btnRemoteCall1;
    @BindView(R.id.btn_remote_call_2)
    Button btnRemoteCall2;
    @BindView(R.id.btn_remote_call_3)
    Button btnRemoteCall3;
    @BindView(R.id.btn_remote_call_4)
    Button btnRemoteCall4;
    @BindView(R.id.btn_remote_call_5)
    Button btnRemoteCall5;
    @BindView(R.id.btn_remote_call_6)
    Button btnRemoteCall6;
    /**
     * Created in onResume and unregistered and nulled in onPause, so only one instance is
     * registered at a time.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        ButterKnife.bind(this);
        initView();
    }

    private Intent intent;

    @Override
    protected void onResume() {
        // 03 is octal for 3; the int 241 becomes the signed byte -15 when cast, keeping the 0xF1
        // bit pattern.
        int action = 03;
        int value = 241;
        bytes = new byte[2];
        bytes[0] = (byte) action;
        bytes[1] = (byte) value;

        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":
                        byte[] bytes = intent.getByteArrayExtra("read");
                        // Masking with 0xFF turns the signed byte into 0..255 before the hex
                        // conversion. A first byte of 3 yields "3", and a second byte of 0xBB
                        // yields "bb" rather than the "ffffffbb" a negative value would give.
                        String read1 = Integer.toHexString(bytes[0] & 0xFF);
                        if (read1.equals("3")) {
                            String read2 = Integer.toHexString(bytes[1] & 0xFF);
                            // Only replies whose first byte is 3 are examined. "bb" shows the
                            // notification, "cc" hides it, and any other second byte leaves it
                            // unchanged.
                            if (read2.equals("bb")) {
                                txtNotification.setVisibility(View.VISIBLE);
                            }
                            if (read2.equals("cc")) {
                                txtNotification.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        // The permission argument limits delivery to broadcasters holding
        // BaseApplication.BLE_PERMISSION. The null scheduler runs onReceive on the main thread,
        // where the setVisibility calls must happen.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The null check keeps onPause from calling unregisterReceiver when no receiver is
        // registered, since that call throws for an unregistered receiver.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Mirrors the onResume message with second byte 242 (signed byte -14) and is sent each
        // time the activity stops.
        int action = 03;
        int value = 242;
        bytes = new byte[2];
        bytes[0] = (byte) action;
        bytes[1] = (byte) value;

        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
        super.onStop();
    }

    private void initView() {
        remoteSurfaceView.setRemoteListener(this);
    }

    @Override
    public void onRemoteListener(int action) {
        sendAction(action);
    }

    private void sendAction(int action) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) 0x03;

        // Codes 1 to 4 pass through unchanged, while 5 and 6 map to 0x06 and 0x05. Codes 7 and 8
        // map to 0x08 and 0x07, read by parseInt with radix 16, and code 17 sends 0x09.
        switch (action) {
            case 1:
                bytes[1] = (byte) 0x01;
                break;
            case 2:
                bytes[1] = (byte) 0x02;
                break;
            case 3:
                bytes[1] = (byte) 0x03;
                break;
            case 4:
                bytes[1] = (byte) 0x04;
                break;
            case 5:
                bytes[1] = (byte) 0x06;
                break;
            case 6:
                bytes[1] = (byte) 0x05;
                break;
            case 17:
                bytes[1] = (byte) Integer.parseInt("09", 16);
                break;
            case 7:
                bytes[1] = (byte) Integer.parseInt("08", 16);
                break;
            case 8:
                bytes[1] = (byte) Integer.parseInt("07", 16);
                break;
        }
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
    }

    @OnClick({R.id.img_return_game, R.id.btn_remote_call_1, R.id.btn_remote_call_2, R.id.btn_remote_call_3, R.id.btn_remote_call_4, R.id.btn_remote_call_5, R.id.btn_remote_call_6})
    public void onClick(View view) {
        // This array has three bytes, unlike the two used elsewhere. The third byte is never set
        // and stays 0, so call button 1 sends {3, 11, 0}.
        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0x03;
        switch (view.getId()) {
            case R.id.img_return_game:
                finish();
                break;
            case R.id.btn_remote_call_1:
                // The call buttons send decimal 11 to 16 (0x0B to 0x10) as the second byte and
                // record that value in the integer field.
                integer = 11;
                bytes[1] = (byte) (int) integer;
                Intent intent = new Intent("com.by.ble.action.write");
                intent.putExtra("text", bytes);
                sendBroadcast(intent);
                break;
            case R.id.btn_remote_call_2:
                integer = 12;
                bytes[1] = (byte) (int) integer;
                Intent intent1 = new Intent("com.by.ble.action.write");
                intent1.putExtra("text", bytes);
                sendBroadcast(intent1);
                break;
            case R.id.btn_remote_call_3:
                integer = 13;
                bytes[1] = (byte) (int) integer;
                Intent intent2 = new Intent("com.by.ble.action.write");
                intent2.putExtra("text", bytes);
                sendBroadcast(intent2);
                break;
            case R.id.btn_remote_call_4:
                integer = 14;
                bytes[1] = (byte) (int) integer;
                Intent intent3 = new Intent("com.by.ble.action.write");
                intent3.putExtra("text", bytes);
                sendBroadcast(intent3);
                break;
            case R.id.btn_remote_call_5:
                integer = 15;
                bytes[1] = (byte) (int) integer;
                Intent intent4 = new Intent("com.by.ble.action.write");
                intent4.putExtra("text", bytes);
                sendBroadcast(intent4);
                break;
            case R.id.btn_remote_call_6:
                integer = 16;
                bytes[1] = (byte) (int) integer;
                Intent intent5 = new Intent("com.by.ble.action.write");
                intent5.putExtra("text", bytes);
                sendBroadcast(intent5);
                break;
        }
    }
}
