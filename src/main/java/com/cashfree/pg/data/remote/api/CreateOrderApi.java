/*
 * Builds and sends the order-creation POST for one non-web payment. createOrder adds a path to the
 * stage's base URL, and that path depends on OrderType and stage. It takes the request headers
 * from the "tokenData" entry and turns the caller's request map into form parameters with
 * getOrderCreationParams. It then passes all of this, with the caller's two listeners, to the
 * shared executor. Missing request entries are sent as blank parameters instead of being dropped;
 * the exceptions are paymentMode and the PhonePe-only tags entry.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.CLog;

import java.util.HashMap;
import java.util.Map;

public class CreateOrderApi extends BaseApi {
    /**
     * The header token is read with a plain get, so an absent "tokenData" reaches getHeaders as
     * null, while the same key in the body parameters becomes "". The outcome goes only to the two
     * listeners passed in.
     */
    public void createOrder(
            Context context,
            String stage,
            OrderType orderType,
            HashMap<String, String> orderRequest,
            APISuccessListener apiSuccessListener,
            APIErrorListener apiErrorListener
    ) {
        String baseUrl = getBaseUrl(stage);
        baseUrl += getOrderCreationPath(stage, orderType);

        getCFExecutor().executePostRequest(
                baseUrl,
                getHeaders(orderRequest.get("tokenData")),
                getOrderCreationParams(orderType, orderRequest),
                apiSuccessListener,
                apiErrorListener
        );
    }

    /**
     * Returns "" only when the key is absent; a key that is present with a null value still yields
     * null.
     */
    public final String getKeyOrBlank(HashMap<String, String> orderRequest, String key) {
        return orderRequest.containsKey(key) ? orderRequest.get(key) : "";
    }

    /**
     * Returns a new map holding the same 16 fixed keys every time, with blanks for missing
     * entries. It also holds some optional entries: paymentMode only when it is not blank, and for
     * PHONE_PE a phonePeVersionCode entry (blank if absent) plus, in most cases, tags. Example: a
     * UPI request holding only orderId "A1" and paymentMode "" gives 16 entries, with orderId "A1"
     * and every other value "".
     */
    public final Map<String, String> getOrderCreationParams(OrderType orderType, HashMap<String, String> orderRequest) {
        CLog.d("CreateOrderApi", "Order Creation params ");

        String paymentMode = getKeyOrBlank(orderRequest, "paymentMode");
        String orderId = getKeyOrBlank(orderRequest, "orderId");
        String txCurrency = getKeyOrBlank(orderRequest, "orderCurrency");
        String userPaymentOption = getKeyOrBlank(orderRequest, "paymentModes");
        String source = getKeyOrBlank(orderRequest, "source");
        String transactionNote = getKeyOrBlank(orderRequest, "orderNote");
        String appId = getKeyOrBlank(orderRequest, "appId");
        String customerName = getKeyOrBlank(orderRequest, "customerName");
        String customerEmail = getKeyOrBlank(orderRequest, "customerEmail");
        String customerPhone = getKeyOrBlank(orderRequest, "customerPhone");
        String token = getKeyOrBlank(orderRequest, "tokenData");
        String amount = getKeyOrBlank(orderRequest, "orderAmount");
        String orderVendorSplit = getKeyOrBlank(orderRequest, "vendorSplit");
        String orderNotifyUrl = getKeyOrBlank(orderRequest, "notifyUrl");
        String accountNumber = getKeyOrBlank(orderRequest, "accountNumber");
        String ifsc = getKeyOrBlank(orderRequest, "ifsc");
        String splitsData = getKeyOrBlank(orderRequest, "paymentSplits");

        HashMap<String, String> params = new HashMap<>();
        if (!paymentMode.isEmpty()) {
            params.put("paymentMode", paymentMode);
            CLog.d("paymentMode", paymentMode);
        }

        // Only PhonePe orders get these extra fields; other order types never send
        // phonePeVersionCode or tags, even when the request map holds them.
        if (orderType == OrderType.PHONE_PE) {
            String phonePeVersionCode = getKeyOrBlank(orderRequest, "phonePeVersionCode");

            params.put(
                    "phonePeVersionCode",
                    phonePeVersionCode
            );
            CLog.d("phonePeVersionCode", phonePeVersionCode);

            String tags = getKeyOrBlank(orderRequest, "tags");
            // Skipped only when "tags" is present but empty. When the key is absent, tags is "",
            // so the entry is still written, blank.
            if (!orderRequest.containsKey("tags") || !tags.isEmpty()) {
                params.put("tags", tags);
                CLog.d("CreateOrderApi", tags);
            }
        }
        params.put("orderId", orderId);
        params.put("orderCurrency", txCurrency);
        params.put("source", source);
        params.put("paymentModes", userPaymentOption);
        params.put("orderNote", transactionNote);
        params.put("appId", appId);
        params.put("tokenData", token);
        params.put("customerName", customerName);
        params.put("customerEmail", customerEmail);
        params.put("customerPhone", customerPhone);
        params.put("orderAmount", amount);
        params.put("vendorSplit", orderVendorSplit);
        params.put("notifyUrl", orderNotifyUrl);
        params.put("paymentSplits", splitsData);
        params.put("accountNumber", accountNumber);
        params.put("ifsc", ifsc);
        return params;
    }

    /**
     * "billpay/" is added in front only when stage equals "TEST" exactly (the match is
     * case-sensitive); any other stage, "PROD" included, gets the bare path. Example: UPI in TEST
     * gives "billpay/checkout/post/upi-submit", and UPI in PROD gives "checkout/post/upi-submit".
     */
    public final String getOrderCreationPath(String stage, OrderType orderType) {
        String orderCreationPath = "";
        switch (orderType) {
            case PHONE_PE:
                orderCreationPath = (stage.equals("TEST") ? "billpay/" : "")
                        + "/phonepepayment/processpayment";
                break;
            case AMAZON:
                orderCreationPath = (stage.equals("TEST") ? "billpay/" : "")
                        + "/amazonpayment/processpayment";
                break;
            // UPI and GPAY post to the same submit endpoint.
            case UPI:
            case GPAY:
            default:
                orderCreationPath = (stage.equals("TEST") ? "billpay/" : "")
                        + "checkout/post/upi-submit";
                break;
        }
        return orderCreationPath;
    }

    public enum OrderType {
        UPI, GPAY, PHONE_PE, AMAZON
    }
}
