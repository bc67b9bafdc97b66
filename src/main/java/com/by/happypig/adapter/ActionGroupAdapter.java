package com.by.happypig.adapter;

import com.by.happypig.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The saved action groups by name: tapping the name opens the group, the delete icon removes it.
 */
public class ActionGroupAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public ActionGroupAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.action_name, item);
        helper.addOnClickListener(R.id.action_name);
        helper.addOnClickListener(R.id.action_delete);
    }
}
