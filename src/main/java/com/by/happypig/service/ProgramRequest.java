/*
 * A TimerTask that, on each run, sends an empty message with code 0 to the handler given at
 * construction.
 */
package com.by.happypig.service;

import android.os.Handler;

import java.util.TimerTask;

public class ProgramRequest extends TimerTask {

    private Handler mHandler;

    public ProgramRequest(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        mHandler.sendEmptyMessage(0);
    }
}
