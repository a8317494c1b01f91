package com.iflytek.pay.ubp.http.callback;

import com.iflytek.pay.ubp.http.httpmodel.Order;

/**
 * Receives the outcome of one order query.
 */
public interface ICreateOrderCallback {
    void onSuccess(Order.OrderCreateResult order);

    /** The request failed or the server's answer was not a success. */
    void onFailed();
}
