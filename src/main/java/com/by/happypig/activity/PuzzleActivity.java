/*
 * Shows a menu screen with a back button and two entries that open TheaterActivity and
 * MusicCategoryActivity. Each time the screen resumes it broadcasts a two-byte write request under
 * the action com.by.ble.action.write. On destruction it broadcasts a second request with a
 * different second byte.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;

public class PuzzleActivity extends BaseActivity {
    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;
    @BindView(R.id.ivSouceOnline)
    ImageView mIvSouceOnline;
    @BindView(R.id.ivTheater)
    ImageView mIvTheater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 07 is an octal literal equal to 7. Each value goes into one byte, so 241 is stored as
        // the signed byte -15, which keeps the bit pattern 0xF1.
        int action = 07;
        int value = 241;
        byte[] bytes = new byte[2];
        bytes[0] = (byte)action;
        bytes[1] = (byte)value;
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first byte matches onResume; only the second differs, with 242 becoming the signed
        // byte -14.
        int action = 07;
        int value = 242;
        byte[] bytes = new byte[2];
        bytes[0] = (byte)action;
        bytes[1] = (byte)value;
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
    }

    @OnClick({R.id.img_return_game, R.id.ivTheater, R.id.ivSouceOnline})
    public void onViewClicked(View view) {
        // Left null for the back button, so the check below starts an activity only for the two
        // entry images.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.img_return_game:
                finish();
                break;
            case R.id.ivTheater:
                intent = new Intent(this, TheaterActivity.class);
                break;
            case R.id.ivSouceOnline: // 在线音源入口
                intent = new Intent(this, MusicCategoryActivity.class);

                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
