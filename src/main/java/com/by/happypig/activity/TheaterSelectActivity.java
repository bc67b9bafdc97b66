/*
 * Content menu: each content image opens InteractiveActivity with an int "contentType" extra, and
 * the return icon only closes the menu. Poetry, song, talk and nursery rhyme map to 0, 2, 3 and 4
 * through the CONTENT_TYPE constants.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;

public class TheaterSelectActivity extends AppCompatActivity {

    /**
     * Values sent as the "contentType" extra; each image below sends one of them.
     */
    public static final int CONTENT_TYPE_POETRY = 0;
    public static final int CONTENT_TYPE_FESTIVAL = 1;
    public static final int CONTENT_TYPE_SONG = 2;
    public static final int CONTENT_TYPE_TALK = 3;
    public static final int CONTENT_TYPE_NURSERY_RHYME = 4;
    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;
    @BindView(R.id.ivPoetry)
    ImageView mIvPoetry;
    @BindView(R.id.ivSong)
    ImageView mIvSong;
    @BindView(R.id.ivTalk)
    ImageView mIvTalk;
    @BindView(R.id.ivNurseryRhyme)
    ImageView mIvNurseryRhyme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theater_select);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.img_return_game, R.id.ivPoetry, R.id.ivSong, R.id.ivTalk, R.id.ivNurseryRhyme})
    public void onViewClicked(View view) {
        // Built for every click but started only in the content cases, so the return icon finishes
        // without launching anything.
        Intent intent = new Intent(this, InteractiveActivity.class);

        switch (view.getId()) {
            case R.id.img_return_game:
                // Only this case closes the menu. The content cases leave it on the back stack, so
                // returning from InteractiveActivity lands here.
                finish();
                break;
            case R.id.ivPoetry:
                intent.putExtra("contentType", CONTENT_TYPE_POETRY);
                startActivity(intent);
                break;
            case R.id.ivSong:
                intent.putExtra("contentType", CONTENT_TYPE_SONG);
                startActivity(intent);
                break;
            case R.id.ivTalk:
                intent.putExtra("contentType", CONTENT_TYPE_TALK);
                startActivity(intent);
                break;
            case R.id.ivNurseryRhyme:
                intent.putExtra("contentType", CONTENT_TYPE_NURSERY_RHYME);
                startActivity(intent);
                break;
        }
    }



}
