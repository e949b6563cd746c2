package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;

import java.util.HashMap;

/**
 * Cancels the transaction that order creation stored in orderDetails, as VerifyOrderApi asks for it.
 */
public class CancelOrderApi extends BaseApi {
    public void cancelOrder(Context context, String stage, OrderType orderType, HashMap<String, String> orderDetails,
                            APISuccessListener apiSuccessListener, APIErrorListener apiErrorListener) {
        getCFExecutor().executePostRequest(getBaseUrl(stage) + "checkout/post/upi-cancel",
                getHeaders(orderDetails.get("token")), orderDetails, apiSuccessListener, apiErrorListener);
    }
}
