package com.by.happypig.bean;

import java.util.ArrayList;

/**
 * A block of a parsed program: its type and id, and the blocks of its if/while body (part1) and
 * its else body (part2), null when it has none.
 */
public class BlockExecuteBean {

    private String type;
    private String id;
    private ArrayList<BlockExecuteBean> part1;
    private ArrayList<BlockExecuteBean> part2;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<BlockExecuteBean> getPart1() {
        return part1;
    }

    public void setPart1(ArrayList<BlockExecuteBean> part1) {
        this.part1 = part1;
    }

    public ArrayList<BlockExecuteBean> getPart2() {
        return part2;
    }

    public void setPart2(ArrayList<BlockExecuteBean> part2) {
        this.part2 = part2;
    }
}
