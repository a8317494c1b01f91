/*
 * Opens the full-screen AliPayView dialog for these parameters; the payment outcome is reported
 * through the given callback.
 */
package com.iflytek.alipay;

import android.content.Context;

import com.iflytek.pay.ubpcallback.IPayCallback;

import java.util.Map;

public class AliPay {
    public static void startAliPay(Context context, Map<String, Object> params, IPayCallback callback) {
        AliPayView payView = new AliPayView(context, callback, params);
        payView.show();
    }

}
