/*
 * Stand-in for Blockly's com.google.blockly.android.ui.BlockViewFactory: shows each block as a
 * text row (statement bodies indented under their block), keeps the views by block id and hands a
 * tap on a row to the registered listener.
 */
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.model.Block;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete here, drawing each block as one plain text row; Blockly's BlockViewFactory is abstract,
 * and its subclasses build the real block and field views.
 */
public class BlockViewFactory {
    protected final Map<String, WeakReference<BlockView>> mBlockIdToView = new HashMap<>();
    private Dragger.BlockViewOnClickListener mClickListener;

    public Map<String, WeakReference<BlockView>> getBlockIdToView2() {
        return mBlockIdToView;
    }

    public void setBlockClickListener(Dragger.BlockViewOnClickListener listener) {
        mClickListener = listener;
    }

    /** Replaces the container's rows with one row per block of the chains. */
    public void buildViews(LinearLayout container, List<Block> topBlocks) {
        container.removeAllViews();
        mBlockIdToView.clear();
        for (Block top : topBlocks) {
            addChain(container, top, 0);
        }
    }

    private void addChain(LinearLayout container, Block first, int depth) {
        for (Block block = first; block != null; block = block.getNext()) {
            BlockRowView view = new BlockRowView(container.getContext(), block, depth);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(((BlockView) v).getBlock());
                    }
                }
            });
            container.addView(view);
            mBlockIdToView.put(block.getId(), new WeakReference<BlockView>(view));
            for (String name : block.getStatementNames()) {
                addChain(container, block.getStatement(name), depth + 1);
            }
        }
    }

    static class BlockRowView extends TextView implements BlockView {
        private final Block mBlock;

        BlockRowView(Context context, Block block, int depth) {
            super(context);
            mBlock = block;
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * density);
            setText(block.getLabel());
            setTextColor(Color.BLACK);
            setTextSize(16);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(pad);
            // Chain starts, blocks with bodies and plain blocks in three colours.
            background.setColor(!block.hasPrevious() ? 0xFFFFC266
                    : block.getStatementNames().isEmpty() ? 0xFF90CAF9 : 0xFF80CBC4);
            setBackground(background);
            setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(pad + depth * 3 * pad, pad / 2, pad, pad / 2);
            setLayoutParams(params);
        }

        @Override
        public Block getBlock() {
            return mBlock;
        }
    }
}
