package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.bean.ActionInfo;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The programme being built: one picture per action, reordered by dragging its picture. The
 * actions already performed in the current run are framed.
 */
public class ActionAdapter extends BaseItemDraggableAdapter<ActionInfo, BaseViewHolder> {

    public ActionAdapter(int layoutResId, List<ActionInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ActionInfo item) {
        helper.setImageResource(R.id.item_action_img, ChooseActionAdapter.actionImage(item.getIndex()));
        helper.setBackgroundRes(R.id.item_action_img, item.getIsActed()
                ? android.R.color.holo_orange_light : android.R.color.transparent);
    }
}
