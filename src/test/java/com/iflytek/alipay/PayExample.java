/*
 * Runs one payment as a host app would. It points HttpHelper at the pay.server property and starts
 * AliPay with the order in pay.orderNo. It prints each callback's params and each new URL the
 * dialog's WebView loads. The main looper is moved on one poll at a time until the dialog closes;
 * Polls.next fails the run if a poll gets no answer within 10 s.
 */
package com.iflytek.alipay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubpcallback.IPayCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app's part, as an example, run under Robolectric against an order server (README):
 * mvn -B -ntp test -Dtest=PayExample -Dpay.server=http://127.0.0.1:8080/ -Dpay.orderNo=A1
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Test
    public void pay() throws InterruptedException {
        // Sends the library's log lines to standard output next to the printed callbacks.
        ShadowLog.stream = System.out;
        HttpHelper.init(System.getProperty("pay.server"));
        Map<String, Object> params = new HashMap<>();
        params.put("orderNo", System.getProperty("pay.orderNo"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AliPay.startAliPay(activity, params, new IPayCallback() {
            @Override
            public void onSuccess(Map<String, Object> p) {
                System.out.println("onSuccess " + p);
            }

            @Override
            public void onFailed(Map<String, Object> p) {
                System.out.println("onFailed " + p);
            }

            @Override
            public void onCancel(Map<String, Object> p) {
                System.out.println("onCancel " + p);
            }
        });
        // Taken right after start, so it is the payment dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = dialog.findViewById(activity.getResources()
                .getIdentifier("alipay_webview", "id", activity.getPackageName()));
        String loaded = null;
        while (dialog.isShowing()) {
            Polls.next();
            String url = shadowOf(webView).getLastLoadedUrl();
            // Prints a URL only when it differs from the last one printed, so polls that keep the
            // same page stay quiet.
            if (url != null && !url.equals(loaded)) {
                loaded = url;
                System.out.println("WebView loads " + url);
            }
        }
    }
}
