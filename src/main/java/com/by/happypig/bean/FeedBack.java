package com.by.happypig.bean;

/**
 * The server's answer to a posted feedback; rc 200 means it was stored.
 */
public class FeedBack {

    private int rc;

    public int getRc() {
        return rc;
    }
}
