package com.talvavan.sp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cashfree.pg.ui.CFUPIPaymentActivity;
import com.talvavan.sp.stub.PaymentServer;

import java.time.Duration;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's run (mvn -q test -Dtest=PaymentExample): a caller opens the payment activity with a
 * sample order against the stand-in payment server, the customer's UPI app pays and returns, and
 * the result that the caller receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    @Test
    public void pay() throws Exception {
        PaymentServer server = PaymentServer.start(0);
        System.setProperty("payment.baseUrl.TEST", server.url());
        Intent order = new Intent(RuntimeEnvironment.getApplication(), CFUPIPaymentActivity.class)
                .putExtra("orderId", "sample-1").putExtra("orderAmount", "149.00").putExtra("orderCurrency", "INR")
                .putExtra("customerName", "A Customer").putExtra("tokenData", "sample-token").putExtra("stage", "TEST");
        CFUPIPaymentActivity activity = Robolectric.buildActivity(CFUPIPaymentActivity.class, order).setup().get();
        ShadowActivity caller = shadowOf(activity);
        for (int i = 0; i < 500 && caller.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent upiApp = caller.getNextStartedActivityForResult().intent;
        System.out.println("UPI app opened with " + upiApp.getData());

        server.setStatus("sample-1", "SUCCESS"); // the customer pays in the UPI app, which then returns
        caller.receiveResult(upiApp, Activity.RESULT_OK, null);
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        System.out.println("resultCode " + caller.getResultCode());
        Bundle result = caller.getResultIntent().getExtras();
        for (String key : new TreeSet<>(result.keySet())) {
            System.out.println(key + " = " + result.getString(key));
        }
        server.stop();
    }
}
