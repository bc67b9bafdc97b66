/*
 * Screen of action buttons that sends two-byte commands as broadcasts on the
 * "com.by.ble.action.write" action, with the bytes in the "text" extra, leaving the write itself
 * to whichever receiver handles that action. Resuming sends one fixed command and the return
 * button sends another before closing. Each action button sends its own code, while the show and
 * dance buttons open other screens instead.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.adapter.RemoteActionAdapter;
import com.by.happypig.utils.CHexConver;

public class ActionActivity extends AppCompatActivity {

    @BindView(R.id.actionUp)
    ImageView mActionUp;
    @BindView(R.id.actionDown)
    ImageView mActionDown;
    @BindView(R.id.actionPaxia)
    ImageView mActionPaxia;
    @BindView(R.id.actionDaoli)
    ImageView mActionDaoli;
    @BindView(R.id.actionDagun)
    ImageView mActionDagun;
    @BindView(R.id.actionPee)
    ImageView mActionPee;
    @BindView(R.id.actionLeft)
    ImageView mActionLeft;
    @BindView(R.id.actionManbu)
    ImageView mActionManbu;
    @BindView(R.id.actionPufu)
    ImageView mActionPufu;
    @BindView(R.id.actionRight)
    ImageView mActionRight;
    @BindView(R.id.actionShow)
    ImageView mActionShow;
    @BindView(R.id.actionDance)
    ImageView mActionDance;
    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;

    /**
     * Reused by onResume and onClick; each call replaces both fields with a new command.
     */
    private Intent intent;
    private byte[] bytes;
    private RemoteActionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, not just the first, so each return to this screen sends the
        // command again.
        bytes = new byte[2];
        bytes[0] = 0X04;
        // Integer.valueOf("f1", 16) gives 241; the cast keeps the low eight bits, so the payload
        // is {0x04, 0xF1}, stored as the signed byte -15.
        bytes[1] = (byte) (Integer.valueOf("f1", 16) & 0xFF);
        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
        super.onResume();
    }

    @OnClick(R.id.img_return_game)
    public void onClick() {
        bytes = new byte[2];
        bytes[0] = 0X04;
        // Same layout as onResume but 0xF2, giving {0x04, 0xF2}.
        bytes[1] = (byte) (Integer.valueOf("f2", 16) & 0xFF);
        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
        // The broadcast goes out before finish, so the command is sent even though the screen
        // closes right away.
        this.finish();
    }

    @OnClick({R.id.actionUp, R.id.actionDown, R.id.actionPaxia, R.id.actionDaoli, R.id.actionDagun, R.id.actionPee,
            R.id.actionLeft, R.id.actionManbu, R.id.actionPufu, R.id.actionRight, R.id.actionShow, R.id.actionDance})
    public void onViewClicked(View view) {
        // Stays empty for any view id the switch does not match, so an unmatched click sends
        // nothing and opens nothing.
        String txt = "";
        Intent mintent = null;
        switch (view.getId()) {
            case R.id.actionUp:
                // Each code is four hex digits, the 0x04 lead byte plus one action byte, e.g.
                // "0402" for up and "040a" for the manbu button.
                txt = "0402";
                break;
            case R.id.actionDown:
                txt = "0401";
                break;
            case R.id.actionPaxia:
                txt = "0403";
                break;
            case R.id.actionDaoli:
                txt = "0404";
                break;
            case R.id.actionDagun:
                txt = "0406";
                break;
            case R.id.actionPee:
                txt = "0405";
                break;
            case R.id.actionLeft:
                txt = "0407";
                break;
            case R.id.actionManbu:
                txt = "040a";
                break;
            case R.id.actionPufu:
                txt = "0409";
                break;
            case R.id.actionRight:
                txt = "0408";
                break;
            case R.id.actionShow:
                // Clearing txt sends control to the else branch below, so these two buttons open a
                // screen and broadcast nothing.
                txt = "";
                mintent = new Intent(this, ShowActivity.class);
                break;
            case R.id.actionDance:
                txt = "";
                mintent = new Intent(this, DanceActivity.class);
                break;
        }
        if (!TextUtils.isEmpty(txt)) {
            // This local shadows the bytes field, so button presses leave the field as onResume or
            // onClick last set it.
            byte[] bytes = CHexConver.hexStr2Bytes(txt);
            Intent intent = new Intent("com.by.ble.action.write");
            intent.putExtra("text", bytes);
            sendBroadcast(intent);
        } else if (mintent != null) {
            startActivity(mintent);
        }
    }
}
