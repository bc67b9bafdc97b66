package com.by.happypig.bean;

/**
 * The app's version on the server (happydog/version.json); rc 200 means success.
 */
public class Update {

    private int rc;
    private String version;

    public int getRc() {
        return rc;
    }

    public String getVersion() {
        return version;
    }
}
