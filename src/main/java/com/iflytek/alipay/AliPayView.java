/*
 * Shows a full-screen dialog whose WebView loads the payment page address that QueryService
 * receives, and passes that service's outcomes on to the caller's IPayCallback. onCreate builds
 * the views and starts polling, and each outcome both reports and closes the dialog. A back press
 * opens an abandon prompt; its confirm button reports a cancel and stops polling.
 */
package com.iflytek.alipay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.iflytek.pay.ubp.commonutils.log.Logger;
import com.iflytek.pay.ubpcallback.IPayCallback;
import com.iflytek.pay.utils.ParamsUtils;

import java.util.Map;

public class AliPayView extends Dialog {

    private WebView webView;
    private ProgressBar mWaitingView;

    private IPayCallback callback;
    private Map<String, Object> params;
    private QueryService queryService;
    /**
     * Built on the first back press and reused after that; dismiss checks it for null because it
     * stays null until then.
     */
    private AlertDialog mExitDialog;

    public AliPayView(Context context, IPayCallback callback, @NonNull Map<String, Object> params) {
        // This package's own resources are looked up by name at runtime, so ids compiled into it
        // are not used.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.callback = callback;
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("activity_pay_zhifubao"));

        webView = findViewById(getViewId("alipay_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        mWaitingView = findViewById(getViewId("waitting"));
        mWaitingView.setVisibility(View.VISIBLE);
        // 当load完毕后, 隐藏掉progressBar
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This runs after every page load, so the spinner shown at creation stays visible
                // until the first payment page has loaded.
                mWaitingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // The service is created after webView is assigned because onGetQrCode loads into it.
        queryService = new QueryService(ParamsUtils.getOrderNo(params), new QueryService.WeixinCallBack() {
            @Override
            public void onGetQrCode(String url) {
                Logger.log().d("加载地址:" + url);
                webView.loadUrl(url);
            }

            @Override
            public void onPaySuccess() {
                // On success, failure and timeout the service has already stopped scheduling
                // queries, so these handlers only report and close; the caller's own params map is
                // passed back.
                callback.onSuccess(params);
                dismiss();
            }

            @Override
            public void onPayFailed() {
                callback.onFailed(params);
                dismiss();
            }

            @Override
            public void onTimeOut() {
                callback.onCancel(params);
                dismiss();
            }
        });
        // The first query is sent after one 3-second interval, not at once.
        queryService.startLoopQuery();


    }

    private int getLayoutId(String name) {
        Resources resources = getContext().getResources();
        // The name has the form "<package>:layout/<name>", which is fully qualified, so
        // getIdentifier needs no separate type or package argument.
        return resources.getIdentifier(getContext().getPackageName() + ":" + "layout/" + name, null, null);
    }

    /**
     * Returns 0 when the id is missing, so findViewById yields null and the later calls throw.
     */
    private int getViewId(String name) {
        Resources resources = getContext().getResources();
        return resources.getIdentifier(getContext().getPackageName() + ":" + "id/" + name, null, null);
    }

    @Override
    public void dismiss() {
        // An outcome that comes while the abandon prompt shows closes it too, so it cannot report
        // a second outcome.
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The positive button has no listener, so it only closes the prompt and polling carries
        // on.
        if (mExitDialog == null) {
            mExitDialog = new AlertDialog.Builder(getContext())
                    .setTitle("支付提示")
                    .setMessage("您确定放弃本次支付?\n如您在手机商家已支付，离开此页面可能导致支付失败")
                    .setNegativeButton("放弃支付", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss runs first to close the prompt and the dialog, then the
                            // cancel is reported, then cancelLoopQuery sets the stop flag so a
                            // response still in flight reports nothing more.
                            dismiss();
                            callback.onCancel(params);
                            queryService.cancelLoopQuery();
                        }
                    })
                    .setPositiveButton("不，继续支付", null)
                    .create();
        }
        // A second back press while the prompt is showing closes it rather than opening it again.
        if (mExitDialog.isShowing()) {
            mExitDialog.dismiss();
        } else {
            mExitDialog.show();
        }
    }
}
