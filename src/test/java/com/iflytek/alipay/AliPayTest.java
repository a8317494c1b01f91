/*
 * Drives AliPay.startAliPay under Robolectric against a local MockWebServer, which hands out the
 * queued answers in order, one per query. Each test queues its answers, starts the payment and
 * moves the paused main looper on one poll at a time with Polls.next. It then checks the dialog,
 * the URL the WebView loaded, the callbacks recorded in outcomes and the server's request count.
 * setUp must run HttpHelper.init with this test's server before start, since HttpHelper keeps the
 * API in a static field that every test shares.
 */
package com.iflytek.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubpcallback.IPayCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
    private static final String PAGE = "http://127.0.0.1/pay?orderNo=A1";
    private static final String URL_EXTEND = "{\"order_url\":\"" + PAGE + "\"}";

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, params and
     * outcomes.
     */
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Object> params = new HashMap<>();
    /** The callbacks that came, each by its method's name. */
    private final List<String> outcomes = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, so the address given to init comes from server.url("/"),
        // which ends in '/' as init requires.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpHelper.init(server.url("/").toString());
        // setup() takes the activity through create, start and resume, so the dialog can be shown
        // over it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key that ParamsUtils.getOrderNo reads, which gives the "orderNo=A1" in each query's
        // path.
        params.put("orderNo", "A1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Queues an answer with the given code and extend, e.g. {"result":1}. */
    private MockResponse answer(String code, String extend) {
        // extend is put into the JSON raw, so "null" or "{}" arrive as those values. For example,
        // answer("0", "{\"result\":1}") gives
        // {"code":"0","desc":"-","orderCreateResult":{"extend":{"result":1}}}.
        MockResponse response = new MockResponse().setBody(
                "{\"code\":\"" + code + "\",\"desc\":\"-\",\"orderCreateResult\":{\"extend\":" + extend + "}}");
        server.enqueue(response);
        // Returned so that a caller can set more on it, as the abandon test does with a headers
        // delay.
        return response;
    }

    private MockResponse answer(String extend) {
        // "0" is Order.SUCCESS_CODE, so these answers pass isSuccess.
        return answer("0", extend);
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
        // Taken right after start and before any abandon prompt opens, so it is the payment
        // dialog. Later calls could return the prompt instead.
        return ShadowDialog.getLatestDialog();
    }

    private void report(String method, Map<String, Object> p) {
        // The identity check records whether the callback got back the very map that was passed
        // in. Any other map shows up as, for example, "onSuccess with another map" and fails the
        // list comparison.
        outcomes.add(p == params ? method : method + " with another map");
    }

    private WebView webView(Dialog dialog) {
        // The id is looked up by its name at run time, from the resources of the package the
        // activity runs in.
        return dialog.findViewById(activity.getResources()
                .getIdentifier("alipay_webview", "id", activity.getPackageName()));
    }

    /** Presses the back key, as the system hands it to the dialog. */
    private static void back(Dialog dialog) {
        // Dialog acts on back at the key-up that follows a tracked key-down, so both events are
        // sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Lets a minute of the dialog's clock pass, then checks that the dialog is closed, that the
     * one callback came and that no request followed the given count.
     */
    private void assertClosedWith(Dialog dialog, String callback, int requests) throws Exception {
        // Runs every task due within a minute of looper time, so any poll that was still scheduled
        // would go out and raise the request count.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // The delayed answer comes in real time on MockWebServer's thread, so the test sleeps in
        // real time and then idles again to handle whatever arrived.
        Thread.sleep(1500); // longer than the delayed answer in the abandon test
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(callback), outcomes);
        assertEquals(requests, server.getRequestCount());
    }

    /** Answers the URL, then the given result, and checks the callback that comes of it. */
    private void payWith(int result, String callback) throws Exception {
        // The first answer serves the URL query and the second serves the result query.
        answer(URL_EXTEND);
        answer("{\"result\":" + result + "}");
        Dialog dialog = start();
        // The first poll fetches the payment URL and the second fetches the result.
        Polls.next();
        Polls.next();
        assertClosedWith(dialog, callback, 2);
    }

    @Test
    public void startLoadsTheOrdersPaymentUrl() throws Exception {
        answer(URL_EXTEND);
        Dialog dialog = start();
        assertTrue(dialog.isShowing());

        Polls.next();

        assertEquals(PAGE, shadowOf(webView(dialog)).getLastLoadedUrl());
        assertEquals("/order/query?orderNo=A1", server.takeRequest().getPath());
    }

    @Test
    public void paidReportsSuccess() throws Exception {
        payWith(1, "onSuccess");
    }

    @Test
    public void paidWhileTheAbandonPromptShowsClosesThePrompt() throws Exception {
        answer(URL_EXTEND);
        answer("{\"result\":1}");
        Dialog dialog = start();
        Polls.next();
        // Opens the abandon prompt before the paid answer is handled.
        back(dialog);
        Polls.next();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertClosedWith(dialog, "onSuccess", 2);
    }

    @Test
    public void failedReportsFailure() throws Exception {
        payWith(2, "onFailed");
    }

    @Test
    public void twoHundredPollsWithoutResultCancel() throws Exception {
        answer(URL_EXTEND);
        // i runs from 1 to 199, so 199 unpaid answers are queued. With the URL answer that makes
        // 200 queries, one for each poll.
        for (int i = 1; i < 200; i++) {
            answer("{\"result\":0}");
        }
        Dialog dialog = start();
        for (int i = 0; i < 200; i++) {
            Polls.next();
        }
        // The 200th answer ends the payment with onCancel, and no 201st query is sent.
        assertClosedWith(dialog, "onCancel", 200);
    }

    @Test
    public void backAsksThenAbandonCancelsAndDropsTheAnswerOnItsWay() throws Exception {
        answer(URL_EXTEND);
        answer("{\"result\":0}");
        // The third answer, paid, is held back one real second after its query arrives.
        answer("{\"result\":1}").setHeadersDelay(1, TimeUnit.SECONDS);
        Dialog dialog = start();
        Polls.next();

        back(dialog);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 不，继续支付
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        Polls.next();
        // So far only the URL query and one result query have gone out.
        assertEquals(2, server.getRequestCount());

        // the third query is sent, and its paid answer is still on its way when the user abandons
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        back(dialog);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 放弃支付
        ShadowLooper.idleMainLooper();
        // Only onCancel is recorded, although the paid answer arrives after the abandon.
        assertClosedWith(dialog, "onCancel", 3);
    }

    @Test
    public void unusableAnswersKeepPollingAndOnlyAStringUrlAsksForTheResult() throws Exception {
        // The first six answers give no usable String URL, so each of those polls asks for the URL
        // again.
        server.enqueue(new MockResponse().setResponseCode(500)); // HTTP error
        answer("1", URL_EXTEND); // not a success
        server.enqueue(new MockResponse()); // empty body
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}")); // no orderCreateResult
        answer("null"); // no extend
        answer("{\"order_url\":5}"); // not a String
        answer(URL_EXTEND);
        // After the URL, neither a missing result nor result 3 ends the payment; result 1 does.
        answer("{}"); // no result
        answer("{\"result\":3}");
        answer("{\"result\":1}");
        Dialog dialog = start();
        for (int i = 0; i < 10; i++) {
            Polls.next();
        }
        assertEquals(PAGE, shadowOf(webView(dialog)).getLastLoadedUrl());
        for (int i = 0; i < 10; i++) {
            // Requests 0 to 6 ask for the URL, and index 6 is the one answered with URL_EXTEND.
            // Only requests 7, 8 and 9 carry queryResult=true.
            assertEquals(i >= 7, server.takeRequest().getPath().endsWith("&queryResult=true"));
        }
        assertClosedWith(dialog, "onSuccess", 10);
    }
}
