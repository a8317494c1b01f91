package com.iflytek.alipay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Moves the paused main looper, on which the dialog polls, on one poll at a time. */
final class Polls {
    /**
     * Advances the clock by the 3 s polling interval, which sends the next query, and waits up to
     * 5 s for its answer to be posted to the main looper.
     */
    static void send() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(3, TimeUnit.SECONDS);
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    /** Sends the next query and handles its answer. */
    static void next() throws InterruptedException {
        send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
