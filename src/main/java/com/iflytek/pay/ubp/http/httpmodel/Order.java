package com.iflytek.pay.ubp.http.httpmodel;

import java.util.Map;

/**
 * The order server's answer, read from JSON by Gson.
 */
public class Order {
    public static final String SUCCESS_CODE = "0";

    public String code;
    public String desc;
    public OrderCreateResult orderCreateResult;

    /**
     * A missing code gives false, because equals then gets null.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public static class OrderCreateResult {
        /** Holds "order_url" (the payment page) or "result" (1 paid, 2 failed). */
        public Map<String, Object> extend;
    }
}
