/*
 * Fills each row of the given layout with one Question, its title and its answer text, and
 * registers no click targets.
 */
package com.by.happypig.adapter;

import com.by.happypig.R;
import com.by.happypig.bean.Question;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The questions and answers of the FAQ.
 */
public class QuestionAdapter extends BaseQuickAdapter<Question, BaseViewHolder> {

    public QuestionAdapter(int layoutResId, List<Question> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Question item) {
        // Both texts are set on every bind, because a recycled row would otherwise keep the
        // previous question's text.
        helper.setText(R.id.item_question_title, item.getTitle());
        helper.setText(R.id.item_question_content, item.getContent());
    }
}
