package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.activity.BaseApplication;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The actions that can be added to a programme (indexes 1 to 16), each shown by its picture; they
 * are dimmed while a programme plays, when a tap adds nothing.
 */
public class ChooseActionAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public ChooseActionAdapter(int layoutResId, List<Integer> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_choose_action_img, actionImage(item));
        helper.getView(R.id.item_choose_action_img)
                .setAlpha(BaseApplication.getInstance().isProgramePlay() ? 0.4f : 1f);
    }

    /** The picture of the action with this index (the programme's actions 1 to 16). */
    static int actionImage(int index) {
        switch (index) {
            case 1: return R.mipmap.item_action_1;
            case 2: return R.mipmap.item_action_2;
            case 3: return R.mipmap.item_action_3;
            case 4: return R.mipmap.item_action_4;
            case 5: return R.mipmap.item_action_5;
            case 6: return R.mipmap.item_action_6;
            case 7: return R.mipmap.item_action_7;
            case 8: return R.mipmap.item_action_8;
            case 9: return R.mipmap.item_action_9;
            case 10: return R.mipmap.item_action_10;
            case 11: return R.mipmap.item_action_11;
            case 12: return R.mipmap.item_action_12;
            case 13: return R.mipmap.item_action_13;
            case 14: return R.mipmap.item_action_14;
            default: return R.mipmap.item_action_16;
        }
    }
}
