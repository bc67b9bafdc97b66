package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.bean.Content;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The pieces of an interactive catalogue (poems, songs, talks, rhymes) by title; a tap on the row
 * plays the piece. These pieces are not downloaded, so the download icon is hidden.
 */
public class ShigeAdapter extends BaseQuickAdapter<Content, BaseViewHolder> {

    public ShigeAdapter(int layoutResId, List<Content> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Content item) {
        helper.setText(R.id.item_music_name, item.getTitle());
        helper.setGone(R.id.item_music_download, false);
    }
}
