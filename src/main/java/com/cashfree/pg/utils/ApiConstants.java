/*
 * Holds two enums: the payment steps that PaymentEventLog records by name, covering order
 * creation, verification with retries and cancellation, and the transaction states. Each step is
 * logged as its name() text, so renaming a constant changes the logged output.
 */
package com.cashfree.pg.utils;

public final class ApiConstants {
    /**
     * The steps of a payment that PaymentEventLog records.
     */
    public enum PAYMENT_EVENTS {
        CREATE_ORDER_REQUEST,
        CREATE_ORDER_SUCCESS,
        CREATE_ORDER_FAILURE,
        VERIFY_TRANSACTION_REQUEST,
        VERIFY_TRANSACTION_SUCCESS,
        VERIFY_TRANSACTION_FAILURE,
        VERIFY_TRANSACTION_RETRYING,
        CANCEL_TRANSACTION_REQUEST,
        CANCEL_TRANSACTION_SUCCESS,
        CANCEL_TRANSACTION_FAILURE,
        DLG_EXP_CREATE_ORDER,
        DLG_EXP_VERIFY,
        DLG_EXP_CANCEL
    }

    public enum TxnState {
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED
    }
}
