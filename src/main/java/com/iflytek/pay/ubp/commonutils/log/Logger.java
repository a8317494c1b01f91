/*
 * Keeps one shared logger that writes debug and error lines to android.util.Log, all under one
 * tag, the tag by which the tests' Polls counts handled answers.
 */
package com.iflytek.pay.ubp.commonutils.log;

import android.util.Log;

/**
 * The library's log, written through android.util.Log.
 */
public class Logger {
    private static final String TAG = "AliPay";
    private static final Logger LOGGER = new Logger();

    public static Logger log() {
        return LOGGER;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
