/*
 * Callback that receives a failed request's error message as text.
 */
package com.cashfree.pg.data.remote.api;

public interface APIErrorListener {
    void onError(String errorMsg);
}
