package com.iflytek.alipay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Moves the paused main looper, on which the dialog polls, on one poll at a time. */
final class Polls {
    /**
     * Advances the clock by the 3 s polling interval, which sends the next query, then runs the
     * main looper until that query's answer has been handled, waiting up to 10 s for it.
     */
    static void next() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Read before the poll, so only an answer to this poll counts.
        long handled = answers();
        looper.idleFor(3, TimeUnit.SECONDS);
        // Answers come back on other threads and are posted to the main looper. This loop waits up
        // to 1000 × 10 ms = 10 s and idles the looper between tries.
        for (int i = 0; i < 1000 && answers() == handled; i++) {
            Thread.sleep(10);
            looper.idle();
        }
        if (answers() == handled) {
            throw new AssertionError("no answer to the poll within 10 s");
        }
    }

    /** QueryService logs each answer that it handles with a line that begins "查询订单". */
    private static long answers() {
        return ShadowLog.getLogsForTag("AliPay").stream().filter(item -> item.msg.startsWith("查询订单")).count();
    }
}
