/*
 * Theme picker: the dog image opens ThemeSetActivity with "theme" 0, the people image with 1, and
 * the return icon closes the screen. ThemeSetActivity reads that extra to choose its title and the
 * second byte of its commands.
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

/**
 * 主题选择
 */
public class ThemeActivity extends BaseActivity {


    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;
    @BindView(R.id.imgDogTheme)
    ImageView mImgDogTheme;
    @BindView(R.id.imgPeopleTheme)
    ImageView mImgPeopleTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.img_return_game, R.id.imgDogTheme, R.id.imgPeopleTheme})
    public void onViewClicked(View view) {
        // Made for every click; the return case finishes without using it.
        Intent intent = new Intent(this, ThemeSetActivity.class);

        switch (view.getId()) {
            case R.id.img_return_game:
                finish();
                break;
            case R.id.imgDogTheme:
                intent.putExtra("theme",0);
                startActivity(intent);
                break;
            case R.id.imgPeopleTheme:
                intent.putExtra("theme",1);
                startActivity(intent);
                break;
        }
    }
}
