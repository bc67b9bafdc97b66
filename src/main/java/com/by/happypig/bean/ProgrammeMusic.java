package com.by.happypig.bean;

/**
 * A background song of action programming: its number on the robot and its name.
 */
public class ProgrammeMusic {

    private int index;
    private String name;

    public ProgrammeMusic(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
