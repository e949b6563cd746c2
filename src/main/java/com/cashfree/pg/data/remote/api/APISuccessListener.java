/*
 * Callback that receives a successful request's response body as text.
 */
package com.cashfree.pg.data.remote.api;

public interface APISuccessListener {
    void onSuccess(String response);
}
