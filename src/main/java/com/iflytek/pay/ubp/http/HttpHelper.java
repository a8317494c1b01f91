package com.iflytek.pay.ubp.http;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.pay.ubp.http.httpmodel.Order;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The order server's HTTP API. The host app gives the server's address once, through init,
 * before the first payment.
 */
public class HttpHelper {
    /**
     * Null until init runs, so a query made before init fails with a NullPointerException.
     */
    private static OrderApi api;

    /** @param baseUrl the order server's address, ending in '/' */
    public static void init(String baseUrl) {
        // Each call replaces the API, which lets every test point it at its own MockWebServer.
        // Retrofit rejects a base URL that does not end in '/'.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers are handled on the main thread, where the polling Handler and the
                // WebView live.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(OrderApi.class);
    }

    public static OrderApi http() {
        return api;
    }

    public interface OrderApi {
        /** Asks for the order's payment URL, answered in extend.order_url. */
        @GET("order/query")
        Call<Order> queryOrder(@Query("orderNo") String orderNo);

        /** With queryResult true, asks for the pay result, answered in extend.result. */
        @GET("order/query")
        Call<Order> queryOrder(@Query("orderNo") String orderNo, @Query("queryResult") boolean queryResult);
    }
}
