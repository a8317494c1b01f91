package com.iflytek.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubpcallback.IPayCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
    private static final String PAGE = "http://127.0.0.1/pay?orderNo=A1";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Object> params = new HashMap<>();
    /** The callbacks that came, each by its method's name. */
    private final List<String> outcomes = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpHelper.init(server.url("/").toString());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params.put("orderNo", "A1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Queues an answer with the given extend, e.g. {"result":1}. */
    private void answer(String extend) {
        server.enqueue(new MockResponse().setBody(
                "{\"code\":\"0\",\"desc\":\"ok\",\"orderCreateResult\":{\"extend\":" + extend + "}}"));
    }

    private Dialog start() {
        AliPay.startAliPay(activity, params, new IPayCallback() {
            @Override
            public void onSuccess(Map<String, Object> p) {
                report("onSuccess", p);
            }

            @Override
            public void onFailed(Map<String, Object> p) {
                report("onFailed", p);
            }

            @Override
            public void onCancel(Map<String, Object> p) {
                report("onCancel", p);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private void report(String method, Map<String, Object> p) {
        outcomes.add(p == params ? method : method + " with another map");
    }

    private WebView webView(Dialog dialog) {
        return dialog.findViewById(activity.getResources()
                .getIdentifier("alipay_webview", "id", activity.getPackageName()));
    }

    @Test
    public void startLoadsTheOrdersPaymentUrl() throws Exception {
        answer("{\"order_url\":\"" + PAGE + "\"}");
        Dialog dialog = start();
        assertTrue(dialog.isShowing());

        Polls.next();

        assertEquals(PAGE, shadowOf(webView(dialog)).getLastLoadedUrl());
        assertEquals("/order/query?orderNo=A1", server.takeRequest().getPath());
    }
}
