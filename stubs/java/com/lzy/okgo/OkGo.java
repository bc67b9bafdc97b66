/*
 * Stand-in for OkGo's com.lzy.okgo.OkGo: the app only initialises it and makes no request through
 * it, so init does nothing.
 */
package com.lzy.okgo;

import android.app.Application;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        return this;
    }
}
