package com.cashfree.pg.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.utils.PaymentEventLog;

import java.util.HashMap;

/**
 * Base of the payment screens: takes the order and the settings from the starting Intent's string
 * extras into orderDetails and the preferences repository, and records the payment's events.
 */
public abstract class CFBasePaymentActivity extends AppCompatActivity {
    public HashMap<String, String> orderDetails = new HashMap<>();
    public SDKPreferencesRepository preferencesRepository = new SDKPreferencesRepository();
    public PaymentEventLog paymentEventLog = new PaymentEventLog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value != null) {
                    orderDetails.put(key, value);
                    preferencesRepository.setPref(key, value);
                }
            }
        }
    }

    public void logEvents(String txStatus) {
        paymentEventLog.logEvents(txStatus);
    }

    public abstract boolean getConfirmOnExit();

    public abstract int getOrientation();

    public abstract String getStage();
}
