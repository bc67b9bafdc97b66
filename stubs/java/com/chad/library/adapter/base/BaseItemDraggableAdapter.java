/*
 * Stand-in for BaseRecyclerViewAdapterHelper's (2.x) BaseItemDraggableAdapter: a BaseQuickAdapter
 * whose items are dragged to another place through an ItemTouchHelper (see
 * callback.ItemDragAndSwipeCallback), the drag starting on a toggle view of the item.
 */
package com.chad.library.adapter.base;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private ItemTouchHelper mItemTouchHelper;
    private int mToggleViewId;
    private boolean mDragOnLongPress;
    private boolean mItemDragEnabled;

    public BaseItemDraggableAdapter(@LayoutRes int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * Items can be dragged: by a long press (dragOnLongPress) or a touch on the view toggleViewId
     * of the item, or by a long press anywhere on the item when toggleViewId is 0.
     */
    public void enableDragItem(ItemTouchHelper itemTouchHelper, @IdRes int toggleViewId, boolean dragOnLongPress) {
        mItemTouchHelper = itemTouchHelper;
        mToggleViewId = toggleViewId;
        mDragOnLongPress = dragOnLongPress;
        mItemDragEnabled = true;
        notifyDataSetChanged();
    }

    public void disableDragItem() {
        mItemDragEnabled = false;
        mItemTouchHelper = null;
    }

    public boolean isItemDraggable() {
        return mItemDragEnabled;
    }

    public boolean hasToggleView() {
        return mToggleViewId != 0;
    }

    @Override
    public void onBindViewHolder(final K holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder.getItemViewType() == EMPTY_VIEW || mToggleViewId == 0) {
            return;
        }
        View toggleView = holder.getView(mToggleViewId);
        if (toggleView == null) {
            return;
        }
        if (mDragOnLongPress) {
            toggleView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return startDrag(holder);
                }
            });
        } else {
            toggleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(holder);
                }
            });
        }
    }

    private boolean startDrag(RecyclerView.ViewHolder holder) {
        if (!mItemDragEnabled || mItemTouchHelper == null) {
            return false;
        }
        mItemTouchHelper.startDrag(holder);
        return true;
    }

    /** Moves the dragged item in the data, from the source's place to the target's. */
    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0 || from >= mData.size() || to >= mData.size()) {
            return;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }
}
