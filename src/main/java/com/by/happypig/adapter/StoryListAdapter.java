package com.by.happypig.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.by.happypig.R;
import com.by.happypig.bean.CategoryListBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

/**
 * The songs of a story category by name, each with its download state: downloaded (the file
 * happydog/<name>.mp3 is there), downloading (marked with idx 10086 once its download started) or
 * not yet downloaded. Tapping the name plays the song, tapping the icon downloads it.
 */
public class StoryListAdapter extends BaseQuickAdapter<CategoryListBean, BaseViewHolder> {

    private static final int DOWNLOADING = 10086;
    private Context context;

    public StoryListAdapter(int layoutResId, List<CategoryListBean> data) {
        super(layoutResId, data);
    }

    /**
     * A download was started from this screen: the rows marked as downloading show the downloading
     * animation, drawn with the screen's resources, until their file is there.
     */
    public void downloadMusic(Context context) {
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, CategoryListBean item) {
        helper.setText(R.id.item_music_name, item.getName());
        helper.addOnClickListener(R.id.item_music_name);
        helper.addOnClickListener(R.id.item_music_download);
        File file = new File(Environment.getExternalStoragePublicDirectory("happydog"),
                item.getName().replace("'", "") + ".mp3");
        if (file.exists()) {
            helper.setImageResource(R.id.item_music_download, R.mipmap.item_downloaded);
        } else if (item.getIdx() == DOWNLOADING && context != null) {
            AnimationDrawable downloading = new AnimationDrawable();
            downloading.addFrame(context.getResources().getDrawable(R.mipmap.donghua_1), 200);
            downloading.addFrame(context.getResources().getDrawable(R.mipmap.donghua_2), 200);
            downloading.addFrame(context.getResources().getDrawable(R.mipmap.donghua_3), 200);
            downloading.addFrame(context.getResources().getDrawable(R.mipmap.donghua_4), 200);
            downloading.setOneShot(false);
            ImageView icon = helper.getView(R.id.item_music_download);
            icon.setImageDrawable(downloading);
            downloading.start();
        } else {
            helper.setImageResource(R.id.item_music_download, R.mipmap.item_download);
        }
    }
}
