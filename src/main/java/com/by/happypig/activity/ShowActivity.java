/*
 * Screen of game buttons that turns each tap into a two-byte hex command starting with "04" and
 * sends it as a "com.by.ble.action.write" broadcast, with the bytes in the "text" extra, rather
 * than writing to a device itself. One command, "040b", goes out as soon as the screen is created.
 * After that, onViewClicked builds one command per tap, and the return icon only closes the
 * screen.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.utils.CHexConver;

public class ShowActivity extends AppCompatActivity {

    @BindView(R.id.btn_game_1)
    Button mBtnGame1;
    @BindView(R.id.btn_game_10)
    Button mBtnGame10;
    @BindView(R.id.btn_game_2)
    Button mBtnGame2;
    @BindView(R.id.btn_game_3)
    Button mBtnGame3;
    @BindView(R.id.btn_game_4)
    Button mBtnGame4;
    @BindView(R.id.btn_game_5)
    Button mBtnGame5;
    @BindView(R.id.btn_game_6)
    Button mBtnGame6;
    @BindView(R.id.btn_game_7)
    Button mBtnGame7;
    @BindView(R.id.btn_game_8)
    Button mBtnGame8;
    @BindView(R.id.btn_game_9)
    Button mBtnGame9;
    @BindView(R.id.btn_stopPlay)
    Button mBtnStopPlay;
    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        ButterKnife.bind(this);

        // Sent from onCreate, so it goes out again whenever the activity is created anew, not only
        // on first launch.
        byte[] bytes = CHexConver.hexStr2Bytes("04" + "0b");
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every control starts from the "04" prefix and appends one byte in hex. The return icon
     * appends nothing and finishes the screen.
     */
    @OnClick({R.id.img_return_game, R.id.btn_game_1, R.id.btn_game_2, R.id.btn_game_3, R.id.btn_game_4, R.id.btn_game_5, R.id.btn_game_6, R.id.btn_game_7, R.id.btn_game_8, R.id.btn_game_9, R.id.btn_stopPlay, R.id.btn_game_10})
    public void onViewClicked(View view) {
        // Created before the switch but broadcast only when a command byte was added.
        Intent intent = new Intent("com.by.ble.action.write");
        String cmd = "04";
        switch (view.getId()) {
            case R.id.img_return_game:
                finish();
                break;
            case R.id.btn_game_1:
                cmd += "0e";
                break;
            case R.id.btn_game_2:
                cmd += "0c";
                break;
            case R.id.btn_game_3:
                cmd += "12";
                break;
            case R.id.btn_game_4:
                cmd += "0f";
                break;
            case R.id.btn_game_5:
                cmd += "0d";
                break;
            case R.id.btn_game_6:
                cmd += "14";
                break;
            case R.id.btn_game_7:
                cmd += "10";
                break;
            case R.id.btn_game_8:
                cmd += "11";
                break;
            case R.id.btn_game_9:
                cmd += "13";
                break;
            case R.id.btn_game_10:
                cmd += "15";
                break;
            case R.id.btn_stopPlay:
                cmd += "16";
                break;
            default:
                break;
        }
        // Length 4 means a byte was appended: btn_game_1 gives "04" + "0e" = "040e" and is sent.
        // The return icon, or any id that reaches the default case, leaves "04" (length 2) and
        // sends nothing.
        if (cmd.length() == 4) {
            byte[] bytes = CHexConver.hexStr2Bytes(cmd);
            intent.putExtra("text", bytes);
            sendBroadcast(intent);
        }
    }
}
