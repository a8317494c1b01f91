package com.iflytek.pay.utils;

import java.util.Map;

/**
 * Reads the values that the host app puts in a payment's params.
 */
public class ParamsUtils {
    public static final String KEY_ORDER_NO = "orderNo";

    public static String getOrderNo(Map<String, Object> params) {
        Object orderNo = params.get(KEY_ORDER_NO);
        // A value that is not a String is turned to text, so 42 gives "42".
        return orderNo == null ? null : orderNo.toString();
    }
}
