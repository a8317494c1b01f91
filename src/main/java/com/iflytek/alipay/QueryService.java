/*
 * Polls an order's status through HttpHelper every 3 seconds. It first waits for a response
 * carrying a page address, then for one carrying a result code. Each round goes from delayQuery,
 * which posts a delayed message, to handleMessage, which sends the request, and then to
 * handleOrderResult, which either reports through WeixinCallBack or calls delayQuery again. A
 * counter caps a run at 200 scheduled queries before onTimeOut. startLoopQuery must be called
 * first, because isStop starts true. cancelLoopQuery sets isStop again, so pending messages and
 * late responses do nothing.
 */
package com.iflytek.alipay;

import android.os.Handler;
import android.os.Message;

import com.iflytek.pay.ubp.commonutils.log.Logger;
import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubp.http.callback.ICreateOrderCallback;
import com.iflytek.pay.ubp.http.httpmodel.Order;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class QueryService {

    private final String orderNo;
    private WeixinCallBack wxCallBack;
    private Call<Order> queryCall = null;
    /**
     * Checked before each query is scheduled and after each response, so clearing it is what lets
     * polling run.
     */
    private boolean isStop = true;
    // 轮询间隔(秒)
    private static final int IntervalSecond = 3;
    // 轮询查询次数
    private static final int queryCount = 200;
    // 当前次数
    private int curQueryIndex;
    // 轮询的请求id
    private static final int MSG_LOOP_QUERY = 100;

    // 是否是查询支付结果(已拿到二维码)
    private boolean isQueryResult = false;

    public QueryService(String orderNo, WeixinCallBack callback) {
        this.wxCallBack = callback;
        this.orderNo = orderNo;
    }

    public void startLoopQuery() {
        // 初始化各参数
        onStartLoopQuery();
        // 开启
        delayQuery();
    }

    /**
     * The Handler is built without a Looper argument, so messages run on the thread that created
     * this service. The message carries no data: orderNo and isQueryResult are read from fields
     * when the query is sent.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 发送查询的任务
            if (msg.what == MSG_LOOP_QUERY) {
                // 开始查询
                createQuery(orderNo, new ICreateOrderCallback() {
                    @Override
                    public void onSuccess(Order.OrderCreateResult order) {
                        handleOrderResult(order);
                    }

                    @Override
                    public void onFailed() {
                        // 继续查询
                        delayQuery();
                    }
                });
            }
            // Every message is marked as handled, but only MSG_LOOP_QUERY starts a query.
            return true;
        }
    });

    private void handleOrderResult(Order.OrderCreateResult order) {
        // A response that arrives after cancelLoopQuery is dropped here, without a callback or a
        // new query.
        if (isStop) {
            return;
        }
        // 当返回结果为null时, 继续查询
        if (order.extend == null) {
            delayQuery();
        } else {
            Logger.log().d("extend:" + order.extend);
            // 还没拿到二维码时, 这次返回的是二维码的地址;
            if (isQueryResult) {
                Object result = order.extend.get("result");
                if (result != null) {
                    // The result is expected as a Double. A value of 1 reports success and 2
                    // reports failure, and both return without scheduling, which ends polling. A
                    // missing key or any other value leads to another query.
                    Double value = (Double) result;
                    if (value.intValue() == 1) {
                        // 支付成功
                        wxCallBack.onPaySuccess();
                        return;
                    } else if (value.intValue() == 2) {
                        wxCallBack.onPayFailed();
                        return;
                    }
                }
                // 其他情况继续查询;
                delayQuery();

            } else {
                // 获取到二维码地址后, 加载二维码并改为查询支付结果;
                Object order_url = order.extend.get("order_url");
                // The flag changes only when order_url is a String. A missing or non-string value
                // keeps polling for the address, and another query is scheduled either way.
                if (order_url != null &&
                        order_url instanceof String) {
                    wxCallBack.onGetQrCode((String) order_url);
                    isQueryResult = true;
                }
                delayQuery();
            }
        }
    }

    private int getQueryDelayTime() {
        // 间隔秒数换算为毫秒
        return IntervalSecond * 1000;
    }

    // 初始化各参数
    private void onStartLoopQuery() {
        this.isQueryResult = false;
        this.curQueryIndex = 0;
        this.isStop = false;
    }

    // 获取是否下个轮询
    private boolean onNextLoop() {
        // curQueryIndex goes from 0 to 200, so this returns true 200 times. With 3-second gaps,
        // that is about 600 seconds of waiting before the 201st call returns false.
        if (curQueryIndex < queryCount) {
            curQueryIndex++;
            return true;
        }
        return false;
    }

    private void delayQuery() {
        // 重复发送同一个 先删除上一个结果
        handler.removeMessages(MSG_LOOP_QUERY);
        // Pending messages are removed before the stop check, so a stopped service still has
        // nothing queued.
        if (isStop) {
            return;
        }
        // 获取是否还有下次请求
        if (onNextLoop()) {
            // 发送下次请求
            Message msg = handler.obtainMessage(MSG_LOOP_QUERY);
            handler.sendMessageDelayed(msg, getQueryDelayTime());
            Logger.log().d("sendDelayed:" + getQueryDelayTime());
        } else {
            // 超时了
            Logger.log().d("支付超时");
            // 回调超时
            wxCallBack.onTimeOut();
        }
    }

    public void cancelLoopQuery() {
        // 终止查询;
        this.isStop = true;
        handler.removeMessages(MSG_LOOP_QUERY);
        // Cancelling the in-flight call as well keeps a response from reaching its callback after
        // polling has been stopped.
        if (null != queryCall) {
            queryCall.cancel();
            queryCall = null;
        }
    }

    private void createQuery(String orderNo, final ICreateOrderCallback callback) {
        // A pending earlier request is cancelled, so at most one query is in flight and queryCall
        // always refers to it.
        if (null != queryCall) {
            queryCall.cancel();
            queryCall = null;
        }
        // Once the page address has been received, queryOrder is called with an extra true
        // argument; before that, it is called with the order number alone.
        if (isQueryResult) {
            queryCall = HttpHelper.http().queryOrder(orderNo, true);
        } else {
            queryCall = HttpHelper.http().queryOrder(orderNo);
        }
        queryCall.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                // The reference is cleared before the stop check so that a finished call is never
                // cancelled later.
                queryCall = null;
                if (isStop) {
                    return;
                }
                if (null != response) {
                    Order order = response.body();
                    // Only a successful Order with a non-null orderCreateResult reaches onSuccess.
                    // A null body, a failure code or a missing result all fall through to
                    // onFailed, which schedules another query.
                    if (null != order && order.isSuccess()) {
                        Order.OrderCreateResult result = order.orderCreateResult;
                        if (null != result) {
                            Logger.log().d("查询订单成功");
                            if (null != callback) {
                                callback.onSuccess(result);
                            }
                            return;
                        }
                    }
                    Logger.log().d("查询订单 " + (order == null ? "order 是 null" : "返回码 ：" + order.code + " 错误信息：" + order.desc));
                }

                if (null != callback) {
                    callback.onFailed();
                }
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                queryCall = null;
                if (isStop) {
                    return;
                }
                Logger.log().e("查询订单失败 ", t);
                if (null != callback) {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * onPaySuccess, onPayFailed and onTimeOut each end a run. onGetQrCode is called at most once
     * per run and is followed by more queries.
     */
    public interface WeixinCallBack {
        void onGetQrCode(String url);

        void onPaySuccess();

        void onPayFailed();

        void onTimeOut();
    }
}
