package com.cashfree.pg.data.remote.api;

import a.a_2;

import android.content.Context;

import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;

import java.util.HashMap;

/**
 * Cancels the transaction that order creation stored in orderDetails, as VerifyOrderApi asks for it.
 */
public class CancelOrderApi extends a_2 {
    public void cancelOrder(Context context, String stage, OrderType orderType, HashMap<String, String> orderDetails,
                            APISuccessListener apiSuccessListener, APIErrorListener apiErrorListener) {
        geCFExecutor().executePostRequest(getBaseUrl(stage) + "checkout/post/upi-cancel",
                getHeaders(orderDetails.get("token")), orderDetails, apiSuccessListener, apiErrorListener);
    }
}
