package com.by.happypig.bean;

import java.util.ArrayList;

/**
 * A run cursor: a list of blocks and the index of the block to run next.
 */
public class CurrentBean {

    private ArrayList<BlockExecuteBean> blockList;
    private int index;

    public CurrentBean(ArrayList<BlockExecuteBean> blockList, int index) {
        this.blockList = blockList;
        this.index = index;
    }

    public ArrayList<BlockExecuteBean> getBlockList() {
        return blockList;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
