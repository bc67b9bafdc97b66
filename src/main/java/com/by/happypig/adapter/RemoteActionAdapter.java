package com.by.happypig.adapter;

import com.by.happypig.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * A list of robot actions shown by their pictures. ActionActivity only declares a field of this
 * type and never creates it.
 */
public class RemoteActionAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public RemoteActionAdapter(int layoutResId, List<Integer> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_choose_action_img, ChooseActionAdapter.actionImage(item));
    }
}
