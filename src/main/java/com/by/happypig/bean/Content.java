package com.by.happypig.bean;

import java.util.List;

/**
 * One piece of theatre content: its title, its two-hex-digit index on the robot, and the text of
 * each of its segsize segments.
 */
public class Content {

    private String title;
    private String idx;
    private int segsize;
    private List<String> seginfo;

    public String getTitle() {
        return title;
    }

    public String getIdx() {
        return idx;
    }

    public int getSegsize() {
        return segsize;
    }

    public List<String> getSeginfo() {
        return seginfo;
    }
}
