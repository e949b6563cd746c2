/*
 * Drives an app-based payment through its create, status-polling and cancel calls, then returns
 * the outcome to the calling activity as a result intent and finishes. createOrder posts through
 * CreateOrderApi. On an "OK" reply it stores the transaction id and token in orderDetails and then
 * hands the JSON to the subclass's handleOrderCreationResponse. verifyPayment polls VerifyOrderApi
 * until a final status arrives or the retry cap is reached. Outcomes reach onCFResponseReceived
 * through sendResponse, cancelResponse or the static helpers. These callbacks all change the
 * shared uiState, progress dialog and isPaymentInProgress flag, and uiState decides how errors are
 * logged and whether polling goes on.
 */
package com.cashfree.pg.ui;

import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_FAILURE;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_REQUEST;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_SUCCESS;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_FAILURE;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_REQUEST;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_SUCCESS;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.DLG_EXP_CANCEL;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.DLG_EXP_CREATE_ORDER;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.DLG_EXP_VERIFY;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_FAILURE;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_REQUEST;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_RETRYING;
import static com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_SUCCESS;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.api.CancelOrderApi;
import com.cashfree.pg.data.remote.api.CreateOrderApi;
import com.cashfree.pg.data.remote.api.CreateOrderApi.OrderType;
import com.cashfree.pg.data.remote.api.VerifyOrderApi;
import com.cashfree.pg.utils.ApiConstants.TxnState;
import com.cashfree.pg.utils.CFResponseGenerator;
import com.cashfree.pg.utils.CLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CFNonWebBaseActivity extends CFBasePaymentActivity {
    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    public final String TAG = getClass().getName();
    /**
     * Starts as null. Callbacks compare it with CREATE and VERIFY, and they set it to FINISHED
     * once a result is being returned, which stops any pending verification poll.
     */
    public UIState uiState = null;
    public OrderType orderType;
    public ProgressDialog progress;
    public boolean progressDialogShowing;
    public boolean isPaymentInProgress;
    /**
     * Create and verify requests share this listener, so uiState picks the event to log: only
     * CREATE logs an order-creation failure, and any other value, null included, logs a
     * verification failure. In both cases the caller gets a generic FAILED result through
     * failureResponse.
     */
    public APIErrorListener errorListener = new APIErrorListener() {
        @Override
        public void onError(String errorMsg) {
            if (progress != null) {
                progress.dismiss();
            }
            unMarkAPICallInProgress();

            paymentEventLog.addEvent(uiState == UIState.CREATE ? CREATE_ORDER_FAILURE : VERIFY_TRANSACTION_FAILURE, toString(),
                    Collections.singletonMap("failure_message", errorMsg));
            failureResponse("Unable to process request.", false);
        }
    };

    public APISuccessListener verifyPaymentResponseListener = new APISuccessListener() {
        @Override
        public void onSuccess(String response) {
            CLog.d(TAG, "On Response payment verification" + response);
            unMarkAPICallInProgress();
            HashMap<String, String> responseData = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The final states are SUCCESS, FAILURE, FAILED and CANCELLED; once 5 pending
                // replies have been counted, the next reply is accepted whatever its status. A
                // missing txStatus throws JSONException, which ends in failureResponse.
                if (jsonObject.get("txStatus").equals(TxnState.SUCCESS.name()) ||
                        jsonObject.get("txStatus").equals(TxnState.FAILURE.name()) ||
                        jsonObject.get("txStatus").equals(TxnState.FAILED.name()) ||
                        jsonObject.get("txStatus").equals(TxnState.CANCELLED.name()) ||
                        verifyPaymentRetryCount >= 5) {
                    // Each JSON value is copied in its string form, so the result intent carries
                    // only strings.
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null) {
                            responseData.put(key, jsonObject.get(key).toString());
                        }
                    }
                    if (progress != null) {
                        progress.dismiss();
                    }
                    paymentEventLog.addEvent(VERIFY_TRANSACTION_SUCCESS, toString());
                    // sendResponse finishes only on SUCCESS, FAILURE or FAILED; a CANCELLED or
                    // still-pending status accepted here leads to cancelOrder instead.
                    sendResponse(responseData);
                } else {
                    // Status still pending: poll again after a delay while verification is active
                    verifyPaymentRetryCount++;
                    CLog.d(TAG, "paymentVerification retryCount : " + verifyPaymentRetryCount);
                    paymentEventLog.addEvent(VERIFY_TRANSACTION_RETRYING, toString());
                    // Worked trace: the count starts at 0 and is checked before it is incremented,
                    // so pending replies at counts 0 to 4 each schedule another call 2.5 s later.
                    // That allows at most six verify requests. The scheduled call is skipped if
                    // uiState has left VERIFY, for example after a cancel.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (uiState == UIState.VERIFY) {
                                verifyPayment();
                            }
                        }
                    }, 2500);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                paymentEventLog.addEvent(VERIFY_TRANSACTION_FAILURE, toString(),
                        Collections.singletonMap("failure_message", e.getMessage()));
                CLog.e(TAG, "onResponse(): Error in verification response JSON");
                failureResponse("Error in payment verification", false);
            }

        }
    };

    /**
     * Counts pending verification replies. Nothing in this class resets it, so the count carries
     * over between verifyPayment calls for the lifetime of the activity.
     */
    private int verifyPaymentRetryCount;
    public APISuccessListener orderCreationResponseListener = new APISuccessListener() {
        @Override
        public void onSuccess(String response) {
            CLog.d(TAG, "Order Create Response: " + response);
            unMarkAPICallInProgress();
            if (progress != null) {
                progress.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The catch below also covers a missing status, transactionId, jwtToken or message
                // key, and any exception thrown by handleOrderCreationResponse; all of these are
                // reported as "Unable to process this request".
                if (jsonObject.get("status").equals("OK")) {
                    CLog.d(TAG, "Order created successfully");
                    // Writes into orderDetails, the same map that is later passed to the verify
                    // and cancel APIs.
                    orderDetails.put("transactionId", jsonObject.getString("transactionId"));
                    orderDetails.put("token", jsonObject.getString("jwtToken"));
                    paymentEventLog.addEvent(CREATE_ORDER_SUCCESS, toString());
                    handleOrderCreationResponse(jsonObject);
                } else {
                    CLog.d(TAG, "Order creation failed");
                    String errorMessage = jsonObject.getString("message");
                    paymentEventLog.addEvent(CREATE_ORDER_FAILURE, toString(),
                            Collections.singletonMap("failure_message", errorMessage));
                    failureResponse(errorMessage, false);
                }
            } catch (Exception exception) {
                exception.printStackTrace();

                paymentEventLog.addEvent(CREATE_ORDER_FAILURE, toString(),
                        Collections.singletonMap("failure_message", "Unable to process this request"));
                failureResponse("Unable to process this request", false);
            }
        }
    };

    /**
     * For callers that have no instance of this class. Unlike the instance overload, it skips
     * logEvents, the stored orderId and uiState, and finishes the activity at once.
     */
    public static void failureResponse(Activity activity, String message) {
        HashMap<String, String> result = new HashMap<>();
        result.put("txStatus", "FAILED");
        result.put("txMsg", message);
        onCFResponseReceived(activity, result);
    }

    /**
     * Reports "Cancelled" directly, without calling the cancel API or logging an event.
     */
    public static void onBackPressed(Activity activity) {
        HashMap<String, String> result = new HashMap<>();
        result.put("txStatus", "Cancelled");
        onCFResponseReceived(activity, result);
    }

    /**
     * The result code is always RESULT_OK; the outcome is carried in the "txStatus" extra. "type"
     * is written first, so a result entry keyed "type" would replace it. Stored transactional data
     * is cleared and archived before the activity finishes.
     */
    public static void onCFResponseReceived(Activity activity, Map<String, String> result) {
        Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> item : result.entrySet()) {
            intent.putExtra(item.getKey(), item.getValue());
        }
        activity.setResult(Activity.RESULT_OK, intent);
        SDKPreferencesRepository repository = new SDKPreferencesRepository();
        repository.removeTransactionalData();
        repository.archive(activity);
        activity.finish();
    }

    /**
     * Orientation 0 means portrait and any other value means landscape. A missing action bar makes
     * requireNonNull throw, which is caught and logged. Failures in either step are caught, so
     * this method does not throw.
     */
    public static void setupUI(AppCompatActivity actionBarActivity, int orientation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(actionBarActivity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                CLog.d(actionBarActivity.getClass().getName(), "Action bar not available");
            }
        }
        try {
            if (orientation == 0) {
                actionBarActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                actionBarActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both callbacks end in cancelResponse, so the caller gets a CANCELLED result whether or not
     * the cancel request succeeds. If the progress dialog can't be shown, that is only logged as
     * an event, and the request is still sent.
     */
    public void cancelOrder() {
        try {
            showProgress("", "Please wait...");
        } catch (Exception exception) {
            paymentEventLog.addEvent(DLG_EXP_CANCEL, toString());
        }
        paymentEventLog.addEvent(CANCEL_TRANSACTION_REQUEST, toString());
        new CancelOrderApi().cancelOrder(
                this,
                getStage(),
                orderType,
                orderDetails,
                new APISuccessListener() {
                    @Override
                    public void onSuccess(String response) {
                        CLog.d(TAG, response);
                        uiState = UIState.FINISHED;
                        paymentEventLog.addEvent(CANCEL_TRANSACTION_SUCCESS, toString());
                        if (progress != null) {
                            progress.dismiss();
                        }
                        cancelResponse();
                    }
                },
                new APIErrorListener() {
                    @Override
                    public void onError(String errorMsg) {
                        uiState = UIState.FINISHED;
                        paymentEventLog.addEvent(CANCEL_TRANSACTION_FAILURE, toString(),
                                Collections.singletonMap("failure_message", errorMsg));
                        if (progress != null) {
                            progress.dismiss();
                        }
                        cancelResponse();
                    }
                }
        );
    }

    /**
     * Sets FINISHED first so that a queued verification poll does nothing. The result holds
     * txStatus and, when a stored order id exists, orderId.
     */
    public void cancelResponse() {
        this.uiState = UIState.FINISHED;
        logEvents(TxnState.CANCELLED.name());

        String errorMessage = "Unable to process payment.";
        CLog.d(TAG, "message = " + errorMessage);
        HashMap<String, String> result = new HashMap<>();

        String orderId = CFResponseGenerator.getOrderId(preferencesRepository);
        if (orderId != null) {
            result.put("orderId", orderId);
        }
        result.put("txStatus", TxnState.CANCELLED.toString());
        onCFResponseReceived(this, result);
    }

    /**
     * The argument chooses the endpoint for this request only, while cancelOrder and verifyPayment
     * read the orderType field. The in-progress flag is set before the request and cleared by
     * whichever listener answers.
     */
    public void createOrder(OrderType orderType) {
        paymentEventLog.addEvent(CREATE_ORDER_REQUEST, toString());
        try {
            showProgress("Initiating Payment", "Please wait...");
        } catch (Exception exception) {
            paymentEventLog.addEvent(DLG_EXP_CREATE_ORDER, toString());
        }

        markAPICallInProgress();
        new CreateOrderApi()
                .createOrder(
                        this,
                        getStage(),
                        orderType,
                        orderDetails,
                        orderCreationResponseListener,
                        errorListener
                );
    }

    /**
     * Called only after an "OK" create reply, when transactionId and token are already in
     * orderDetails. Any exception it throws is reported as a create failure.
     */
    public abstract void handleOrderCreationResponse(JSONObject jsonObject) throws JSONException;

    /**
     * The status is always FAILED, so sendResponse returns this result to the caller and finishes,
     * rather than sending a cancel request.
     */
    public void failureResponse(String errorMessage, boolean shouldShowToast) {
        HashMap<String, String> result = new HashMap<>();
        String orderId = CFResponseGenerator.getOrderId(preferencesRepository);
        if (orderId != null) {
            result.put("orderId", orderId);
        }

        result.put("txMsg", errorMessage);
        result.put("txStatus", "FAILED");
        CLog.d(TAG, "failureResponse = " + errorMessage);

        if (shouldShowToast) {
            showShortToast(this, "Payment failed.");
        }
        sendResponse(result);
    }

    @Override
    public boolean getConfirmOnExit() {
        // A missing preference defaults to "true"; any stored text other than "true" (case
        // ignored) reads as false.
        return Boolean.parseBoolean(preferencesRepository.getPref("confirmOnExit", Boolean.TRUE.toString()));
    }

    @Override
    public int getOrientation() {
        // Defaults to 0, which setupUI treats as portrait; a stored value that isn't numeric
        // throws NumberFormatException.
        return Integer.parseInt(preferencesRepository.getPref("orientation", "0"));
    }

    @Override
    public String getStage() {
        // Defaults to "PROD"; CreateOrderApi adds its test prefix only for "TEST".
        return preferencesRepository.getPref("stage", "PROD");
    }

    public void markAPICallInProgress() {
        isPaymentInProgress = true;
    }

    @Override
    public void onBackPressed() {
        if (getConfirmOnExit()) {
            // "No" closes the dialog and does nothing more; only "Yes" cancels the order.
            AlertDialog alert = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exiting payment").setMessage("Are you sure you want to exit payment?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CLog.d(TAG, "onBackPressed");
                    cancelOrder();
                }
            }).setNegativeButton("No", null).create();
            // Showing a dialog on a finishing activity can fail, so it is skipped in that case,
            // and the back press then has no effect.
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            CLog.d(TAG, "onBackPressed");
            cancelOrder();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and drops the reference so the dialog doesn't outlive this
        // activity's window. onStop keeps the reference instead, so showProgress can reuse the
        // dialog.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether a create or verify request was still outstanding when the state was
        // saved.
        outState.putBoolean("PAYMENT_IN_PROGRESS", isPaymentInProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    public void sendResponse(Map<String, String> response) {
        this.uiState = UIState.FINISHED;
        // Only SUCCESS, FAILURE and FAILED (any case) are returned to the caller. A missing or
        // different status sends a cancel request instead, and its callbacks end in a CANCELLED
        // result.
        if (response.containsKey("txStatus") &&
                (response.get("txStatus").equalsIgnoreCase(TxnState.SUCCESS.name()) ||
                        response.get("txStatus").equalsIgnoreCase(TxnState.FAILURE.name()) ||
                        response.get("txStatus").equalsIgnoreCase(TxnState.FAILED.name()))) {
            logEvents(response.get("txStatus"));
            onCFResponseReceived(this, response);
        } else {
            cancelOrder();
        }
    }

    /**
     * Keeps a single dialog. The first call creates it as non-cancelable, and later calls change
     * the title and message only while it is hidden, so a dialog already on screen keeps its old
     * text. progressDialogShowing is set to true only when the dialog is created, and to false on
     * every dismiss.
     */
    public void showProgress(String title, String message) {
        CLog.d(TAG, "Loader title : " + title + ", msg : " + message);
        if (!isFinishing()) {
            if (this.progress == null) {
                this.progress = new ProgressDialog(this);
                this.progress.setTitle(title);
                this.progress.setMessage(message);
                this.progressDialogShowing = true;
                this.progress.setCancelable(false);
                this.progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        progressDialogShowing = false;
                    }
                });
            } else if (!this.progress.isShowing()) {
                this.progress.setTitle(title);
                this.progress.setMessage(message);
            }
            this.progress.show();
        }
    }

    public void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void unMarkAPICallInProgress() {
        isPaymentInProgress = false;
    }

    /**
     * Every call, whether the first or one from the poll, marks the request as in progress again
     * and logs a new request event.
     */
    public void verifyPayment() {
        CLog.d(TAG, "verifying Payment ....");

        markAPICallInProgress();

        paymentEventLog.addEvent(VERIFY_TRANSACTION_REQUEST, toString());
        try {
            showProgress("Checking", "Please wait while we check the status of your payment.");
        } catch (Exception exception) {
            paymentEventLog.addEvent(DLG_EXP_VERIFY, toString());
        }

        new VerifyOrderApi().verifyPayment(
                getApplicationContext(),
                getStage(),
                orderType,
                orderDetails,
                verifyPaymentResponseListener,
                errorListener
        );
    }

    /**
     * FINISHED is set whenever a result is returned or a cancel is under way; OPEN and CANCEL are
     * not used in this class.
     */
    public enum UIState {
        CREATE,
        OPEN,
        VERIFY,
        CANCEL,
        FINISHED;
    }
}
