package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;

import java.util.HashMap;

/**
 * Asks the payment server for the status of the transaction that order creation stored in
 * orderDetails ("transactionId"), under the token that it returned ("token").
 */
public class VerifyOrderApi extends BaseApi {
    public void verifyPayment(Context context, String stage, OrderType orderType, HashMap<String, String> orderDetails,
                              APISuccessListener apiSuccessListener, APIErrorListener apiErrorListener) {
        getCFExecutor().executePostRequest(getBaseUrl(stage) + "checkout/post/upi-verify",
                getHeaders(orderDetails.get("token")), orderDetails, apiSuccessListener, apiErrorListener);
    }
}
