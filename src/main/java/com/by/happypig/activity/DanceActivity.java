/*
 * Shows a dance on/off checkbox that mirrors and controls a device through app-wide broadcasts,
 * not direct Bluetooth calls. On every resume it broadcasts the 0419 command on the write action
 * and registers a receiver for read results, which sets the checkbox from a 04bb or 04cc reply.
 * Ticking or unticking the box broadcasts 0417 or 0418. The receiver exists only between onResume
 * and onPause, so replies that arrive while paused are lost.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.utils.CHexConver;

public class DanceActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;
    @BindView(R.id.btn_dance_toggle)
    CheckBox btnDanceToggle;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance);
        ButterKnife.bind(this);
        // Set after binding so btnDanceToggle is non-null. The listener also fires for the
        // receiver's setChecked calls, but only when the checked state actually changes.
        btnDanceToggle.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        byte[] cmd0419 = CHexConver.hexStr2Bytes("0419");
        Intent writeIntent = new Intent("com.by.ble.action.write");
        writeIntent.putExtra("text", cmd0419);
        sendBroadcast(writeIntent);

        // A fresh receiver is made on each resume; onPause unregisters it and nulls the field, so
        // the field is non-null only while registered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":
                        byte[] read = intent.getByteArrayExtra("read");
                        String s = CHexConver.bytesToHex(read);
                        // Any other payload, including replies to other commands, leaves the
                        // checkbox as it is.
                        if (s.equals("04bb")) {
                            btnDanceToggle.setChecked(false);
                        } else if (s.equals("04cc")) {
                            btnDanceToggle.setChecked(true);
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        // Only broadcasts from senders holding BaseApplication.BLE_PERMISSION are delivered; the
        // null handler runs onReceive on the main thread, where the checkbox may be touched.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    @OnClick(R.id.img_return_game)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_return_game:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            // Nulling after unregistering keeps a repeated onPause from unregistering twice, which
            // would throw.
            broadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        byte[] cmd;
        if (isChecked) {
            cmd = CHexConver.hexStr2Bytes("0417");
        } else {
            cmd = CHexConver.hexStr2Bytes("0418");
        }
        Intent writeIntent = new Intent("com.by.ble.action.write");
        writeIntent.putExtra("text", cmd);
        sendBroadcast(writeIntent);
    }
}
