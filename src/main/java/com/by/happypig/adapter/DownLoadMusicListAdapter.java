package com.by.happypig.adapter;

import com.by.happypig.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

/**
 * The downloaded songs (.mp3 files) by name: tapping the name plays it, the delete icon removes
 * the file.
 */
public class DownLoadMusicListAdapter extends BaseQuickAdapter<File, BaseViewHolder> {

    public DownLoadMusicListAdapter(int layoutResId, List<File> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, File item) {
        String name = item.getName();
        helper.setText(R.id.music_name, name.substring(0, name.length() - 4));
        helper.addOnClickListener(R.id.music_name);
        helper.addOnClickListener(R.id.music_delete);
    }
}
