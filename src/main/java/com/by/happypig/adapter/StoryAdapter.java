/*
 * Binds each StoryCategory to a tile of the given layout, showing only its name; the server id
 * stays on the item.
 */
package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.bean.StoryCategory;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The story categories, one tile each; a tap opens the category's songs.
 */
public class StoryAdapter extends BaseQuickAdapter<StoryCategory, BaseViewHolder> {

    public StoryAdapter(int layoutResId, List<StoryCategory> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, StoryCategory item) {
        // No child click is registered, so a tap on the tile reaches the adapter's item click
        // listener.
        helper.setText(R.id.item_story_name, item.getName());
    }
}
