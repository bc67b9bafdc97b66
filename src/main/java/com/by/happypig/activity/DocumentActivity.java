/*
 * Shows an HTML document bundled in the app's assets in a WebView, with a back button that closes
 * the screen.
 */
package com.by.happypig.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;

public class DocumentActivity  extends AppCompatActivity{


    @BindView(R.id.music_return)
    ImageView mMusicReturn;
    @BindView(R.id.wvDocument)
    WebView mWebDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        ButterKnife.bind(this);
        String webURL = "file:///android_asset/web/110712291744/index.html";
        mWebDocument.loadUrl(webURL);
    }

    @OnClick({R.id.music_return, R.id.document_title})
    public void onViewClicked(View view) {
        // Only music_return is handled; a click on document_title matches no case and does
        // nothing.
        switch (view.getId()) {
            case R.id.music_return:
                finish();
                break;
        }
    }
}
