/*
 * Drives CFUPIPaymentActivity under Robolectric against a PaymentServer started for each test,
 * whose URL becomes the base URL for the PROD and TEST stages. A test opens the activity with a
 * sample order, waits for order creation to open the UPI app, plays that app's return and reads
 * the result the activity hands to its caller. Network answers arrive on background threads, so
 * runUntil alternates short sleeps with advancing the main looper until a condition holds.
 * Server-side checks read the server's received requests and its transaction statuses.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.data.remote.api.CreateOrderApi;
import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;
import com.talvavan.sp.stub.PaymentServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CFUPIPaymentActivityTest {
    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and a new server per test starts with no transactions.
        server = PaymentServer.start(0);
        // getBaseUrl reads these properties on each request, and both stages point at the same
        // server.
        System.setProperty("payment.baseUrl.PROD", server.url());
        System.setProperty("payment.baseUrl.TEST", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The payment activity opened with a sample order; later pairs of extras override. */
    private ActivityController<CFUPIPaymentActivity> payment(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CFUPIPaymentActivity.class);
        // The server creates an order only when the token header equals tokenData, and stage PROD
        // picks the URL set in startServer.
        String[] order = {"orderId", "order-1", "orderAmount", "10.00", "orderCurrency", "INR", "tokenData", "t0k",
                "stage", "PROD", "orientation", "0", "confirmOnExit", "false"};
        // The caller's extras are put second, so a key given in both takes the later value; for
        // example, payment("orderAmount", "") sends an empty amount.
        for (String[] pairs : new String[][]{order, extras}) {
            for (int i = 0; i < pairs.length; i += 2) {
                intent.putExtra(pairs[i], pairs[i + 1]);
            }
        }
        // The activity is built but not created; setup() runs onCreate, which starts order
        // creation.
        return Robolectric.buildActivity(CFUPIPaymentActivity.class, intent);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleeps give background requests time to answer, and each round
        // moves the main looper clock 2.5 s on so that delayed tasks posted to it also run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the order to be created and the UPI app to be opened; returns that Intent. */
    private Intent upiApp(Activity activity) throws InterruptedException {
        // The peek leaves the Intent in place, and the get then removes it, so upiApp works once
        // per launch.
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void returnFromUpiApp(Activity activity) throws InterruptedException {
        // CFUPIPaymentActivity verifies on any result, whatever the code or data.
        shadowOf(activity).receiveResult(upiApp(activity), Activity.RESULT_OK, null);
    }

    /** The caller's result: RESULT_OK and type "CashFreeResponse" always. */
    private Bundle result(Activity activity) throws InterruptedException {
        runUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle extras = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("CashFreeResponse", extras.getString("type"));
        return extras;
    }

    private long requests(String pathEnd) {
        // Matching on the path's end counts requests under either stage's base path.
        return server.received.stream().filter(request -> request.path.endsWith(pathEnd)).count();
    }

    @Test
    public void paidOrderEndsSuccessWithItsOrderId() throws Exception {
        CFUPIPaymentActivity activity = payment().setup().get();
        Intent upi = upiApp(activity);
        assertEquals(Intent.ACTION_VIEW, upi.getAction());
        // The link comes from the server's creation answer: tr is the random transactionId, tid
        // the orderId, am the amount and cu the currency.
        assertTrue(upi.getDataString(), upi.getDataString().matches("upi://pay\\?tr=[-0-9a-f]+&tid=order-1&am=10.00&cu=INR"));
        // The transaction is marked paid before the app returns, so the first verify answer
        // already carries SUCCESS.
        server.setStatus("order-1", "SUCCESS");
        shadowOf(activity).receiveResult(upi, Activity.RESULT_OK, null);

        Bundle result = result(activity);
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("order-1", result.getString("orderId"));
        assertEquals("10.00", result.getString("orderAmount"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void createOrderSendsEachOrderTypeToItsPathWithTheTokenHeader() throws Exception {
        // The request path starts with "//" for PHONE_PE and AMAZON because their appended path
        // begins with "/" after the base URL's own trailing slash.
        Map<OrderType, String> paths = Map.of(OrderType.UPI, "/checkout/post/upi-submit", OrderType.GPAY, "/checkout/post/upi-submit",
                OrderType.PHONE_PE, "//phonepepayment/processpayment", OrderType.AMAZON, "//amazonpayment/processpayment");
        HashMap<String, String> order = new HashMap<>(Map.of("orderId", "o-2", "orderAmount", "5", "tokenData", "tk",
                "paymentMode", "", "tags", "x"));
        for (OrderType type : OrderType.values()) {
            // The lambdas can capture only final locals, so they store the answer in a one-element
            // array.
            String[] answer = new String[1];
            new CreateOrderApi().createOrder(RuntimeEnvironment.getApplication(), "PROD", type, order,
                    response -> answer[0] = response, errorMsg -> answer[0] = errorMsg);
            runUntil(() -> answer[0] != null);
            // Either listener fills answer[0], and this prefix tells a created order from an error
            // text.
            assertTrue(answer[0], answer[0].startsWith("{\"status\":\"OK\""));

            PaymentServer.Request request = server.received.get(server.received.size() - 1);
            assertEquals(paths.get(type), request.path);
            assertEquals("tk", request.token);
            assertEquals("tk", request.body.get("tokenData"));
            assertEquals("o-2", request.body.get("orderId"));
            assertEquals("", request.body.get("customerEmail"));
            assertFalse(request.body.containsKey("paymentMode"));
            assertEquals(type == OrderType.PHONE_PE, request.body.containsKey("phonePeVersionCode"));
            // Only PHONE_PE is expected to send tags and phonePeVersionCode; paymentMode is
            // expected to be dropped for every type.
            assertEquals(type == OrderType.PHONE_PE ? "x" : null, request.body.get("tags"));
        }
    }

    @Test
    public void failedOrderCreationEndsFailed() throws Exception {
        // An empty orderAmount makes the server answer status ERROR with "orderAmount is missing",
        // which should reach the caller as txMsg with txStatus FAILED.
        Bundle refused = result(payment("orderAmount", "").setup().get());
        assertEquals("FAILED", refused.getString("txStatus"));
        assertEquals("orderAmount is missing", refused.getString("txMsg"));
        assertEquals("order-1", refused.getString("orderId"));

        CFUPIPaymentActivity unreadable = payment().setup().get();
        upiApp(unreadable);
        // After a real creation has already opened the UPI app, this feeds the creation listener
        // text that is not JSON.
        unreadable.orderCreationResponseListener.onSuccess("<html>");
        assertEquals("Unable to process this request", result(unreadable).getString("txMsg"));

        // With the server stopped the connection fails, so the executor reports an exception.
        server.stop();
        Bundle noServer = result(payment().setup().get());
        assertEquals("FAILED", noServer.getString("txStatus"));
        assertEquals("Unable to process request.", noServer.getString("txMsg"));
    }

    @Test
    public void verificationEndsOnAFinalStatusOrAfterFivePolls() throws Exception {
        // No status is set, so the transaction stays PENDING. Six verify requests are expected in
        // all, followed by a cancel that leaves the server's status CANCELLED.
        CFUPIPaymentActivity pending = payment().setup().get();
        returnFromUpiApp(pending);
        assertEquals("CANCELLED", result(pending).getString("txStatus"));
        assertEquals(6, requests("/upi-verify"));
        assertEquals("CANCELLED", server.getStatus("order-1"));

        CFUPIPaymentActivity noStatus = payment().setup().get();
        upiApp(noStatus);
        noStatus.verifyPaymentResponseListener.onSuccess("{\"orderId\":\"order-1\"}");
        assertEquals("Error in payment verification", result(noStatus).getString("txMsg"));

        CFUPIPaymentActivity wrongToken = payment().setup().get();
        upiApp(wrongToken);
        // The server answers 401 when the token differs from the one it issued for the
        // transaction, so this verify reaches the error listener as "HTTP 401".
        wrongToken.orderDetails.put("token", "wrong");
        wrongToken.verifyPayment();
        assertEquals("Unable to process request.", result(wrongToken).getString("txMsg"));
    }

    @Test
    public void backPressWithConfirmOnExitAsksFirst() throws Exception {
        CFUPIPaymentActivity activity = payment("confirmOnExit", "true").setup().get();
        upiApp(activity);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exiting payment", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Idling runs the dialog's click handling before the checks that nothing finished or was
        // cancelled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, requests("/upi-cancel"));

        activity.onBackPressed();
        // This replacement dialog throws from show, as a window that is gone would, and the
        // confirmed cancel is expected to finish the payment anyway.
        activity.progress = new ProgressDialog(activity) {
            @Override
            public void show() {
                throw new WindowManager.BadTokenException("window gone");
            }
        };
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bundle result = result(activity);
        assertEquals("CANCELLED", result.getString("txStatus"));
        assertEquals("order-1", result.getString("orderId"));
        assertEquals("CANCELLED", server.getStatus("order-1"));
    }

    @Test
    public void backPressWithoutConfirmCancelsAtOnceEvenWhenTheServerFails() throws Exception {
        CFUPIPaymentActivity activity = payment().setup().get();
        upiApp(activity);
        // The server stops before the back press, so the cancel request fails, yet the result
        // should still be CANCELLED.
        server.stop();
        activity.onBackPressed();
        Bundle result = result(activity);
        assertEquals("CANCELLED", result.getString("txStatus"));
        assertEquals("order-1", result.getString("orderId"));
    }

    @Test
    public void resultClearsTheOrderKeepsTheSettingsAndStaticEndsFinishTheSameWay() throws Exception {
        result(payment("orderAmount", "").setup().get());
        // A new repository reads the same static map, so it sees what the finished activity left.
        SDKPreferencesRepository repository = new SDKPreferencesRepository();
        assertNull(repository.getPref("orderId", null));
        assertEquals("PROD", repository.getPref("stage", null));
        SharedPreferences archived = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SDKPreferences", Context.MODE_PRIVATE);
        assertEquals("false", archived.getString("confirmOnExit", null));
        assertFalse(archived.contains("orderId"));

        Activity failed = Robolectric.buildActivity(Activity.class).setup().get();
        // The static ends work on a plain Activity and set the same kind of result.
        CFNonWebBaseActivity.failureResponse(failed, "declined");
        assertEquals("FAILED", result(failed).getString("txStatus"));
        assertEquals("declined", result(failed).getString("txMsg"));
        Activity backed = Robolectric.buildActivity(Activity.class).setup().get();
        CFNonWebBaseActivity.onBackPressed(backed);
        // This end is expected to report "Cancelled" in mixed case, unlike the activity's
        // "CANCELLED".
        assertEquals("Cancelled", result(backed).getString("txStatus"));
    }

    @Test
    public void settingsChooseStageOrientationAndActionBar() throws Exception {
        CFUPIPaymentActivity activity = payment("stage", "TEST", "orientation", "1").setup().get();
        upiApp(activity);
        // The TEST stage is expected to put /billpay before the submit path.
        assertEquals("/billpay/checkout/post/upi-submit", server.received.get(0).path);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onBackPressed();
        result(activity);
    }

    @Test
    public void progressShowsWhileARequestIsOutAndEventsAreLoggedWithTheStatus() throws Exception {
        ActivityController<CFUPIPaymentActivity> controller = payment().setup();
        CFUPIPaymentActivity activity = controller.get();
        returnFromUpiApp(activity);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertTrue(state.getBoolean("PAYMENT_IN_PROGRESS"));
        assertTrue(activity.progress.isShowing());
        // Stopping the activity is expected to hide the progress dialog.
        controller.pause().stop();
        assertFalse(activity.progress.isShowing());

        // The status is set after verification has started, so the log should show a retry before
        // the verify success and a final status of FAILED.
        server.setStatus("order-1", "FAILED");
        result(activity);
        String log = ShadowLog.getLogsForTag("PaymentEventLog").toString();
        // (?s) lets .* span line breaks, and the pattern requires the names in exactly this order.
        assertTrue(log, log.matches("(?s).*CREATE_ORDER_REQUEST.*CREATE_ORDER_SUCCESS.*VERIFY_TRANSACTION_REQUEST"
                + ".*VERIFY_TRANSACTION_RETRYING.*VERIFY_TRANSACTION_SUCCESS.*txStatus : FAILED.*"));

        // Destroyed while a poll, made after stop, shows the dialog: the late answer still ends it.
        ActivityController<CFUPIPaymentActivity> destroyed = payment("orderId", "order-9").setup();
        upiApp(destroyed.get());
        server.setStatus("order-9", "FAILED");
        destroyed.pause().stop();
        destroyed.get().verifyPayment();
        destroyed.destroy();
        assertEquals("FAILED", result(destroyed.get()).getString("txStatus"));
    }
}
