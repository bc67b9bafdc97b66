/*
 * Shows each ProgrammeMusic as one row of the given layout, with its name as the only clickable
 * part.
 */
package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.bean.ProgrammeMusic;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The background musics a programme can play, by name; tapping one chooses it.
 */
public class ProgrameMusicAdapter extends BaseQuickAdapter<ProgrammeMusic, BaseViewHolder> {

    public ProgrameMusicAdapter(int layoutResId, List<ProgrammeMusic> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProgrammeMusic item) {
        // Only the name is displayed; the item's index, its number on the robot, is not shown.
        helper.setText(R.id.action_name, item.getName());
        helper.addOnClickListener(R.id.action_name);
    }
}
