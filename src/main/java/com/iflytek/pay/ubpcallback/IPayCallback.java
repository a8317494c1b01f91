package com.iflytek.pay.ubpcallback;

import java.util.Map;

/**
 * The host app's callback for one payment; each method gets back the params map that the host
 * passed to startAliPay.
 */
public interface IPayCallback {
    /**
     * The tests expect exactly one of these three calls per payment, given the host's own map.
     */
    void onSuccess(Map<String, Object> params);

    void onFailed(Map<String, Object> params);

    /** Called when the user abandons the payment or the polling times out. */
    void onCancel(Map<String, Object> params);
}
