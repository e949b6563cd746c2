package com.cashfree.pg.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UPI payment screen: creates the order, opens the customer's UPI app with the order's link
 * and verifies the payment when that app returns.
 */
public class CFUPIPaymentActivity extends CFNonWebBaseActivity {
    private static final int UPI_APP_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUI(this, getOrientation());
        orderType = OrderType.UPI;
        uiState = UIState.CREATE;
        createOrder(orderType);
    }

    @Override
    public void handleOrderCreationResponse(JSONObject jsonObject) throws JSONException {
        uiState = UIState.OPEN;
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("link"))), UPI_APP_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiState = UIState.VERIFY;
        verifyPayment();
    }
}
