/*
 * Sends one form-encoded HTTP POST per call on a new background thread, then hands the outcome
 * back through a Handler on the main looper, so the listeners run on the main thread. The worker
 * opens the connection, writes the body and reads the body only of a 2xx answer with read. It then
 * posts exactly one callback: success when a body was read, otherwise error with either "HTTP
 * <code>" or the exception's text.
 */
package com.cashfree.pg.data.remote.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends requests off the main thread and answers the listeners on the main thread.
 */
public class CFExecutor {
    /**
     * POSTs the params as a form body. A 2xx answer's body goes to the success listener; any other
     * answer or a failed connection goes to the error listener.
     */
    public void executePostRequest(
            final String url,
            final Map<String, String> headers,
            final Map<String, String> params,
            final APISuccessListener apiSuccessListener,
            final APIErrorListener apiErrorListener
    ) {
        // A Handler bound to the main looper posts to the main thread whichever thread calls this
        // method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a 2xx body is read, and that null is what selects the error
                // listener later.
                String body = null;
                String errorMsg;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // No separator goes before the first pair, so params {a=1, b=x y} give
                        // "a=1&b=x+y"; String.valueOf turns a null value into "null".
                        form.append(form.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Set before the status check so that a non-2xx answer reports, for example,
                    // "HTTP 401".
                    errorMsg = "HTTP " + code;
                    if (code / 100 == 2) {
                        body = read(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (Exception exception) {
                    // Covers connection, write and read failures; the error text is the
                    // exception's toString.
                    errorMsg = String.valueOf(exception);
                }
                // Copies into finals because the anonymous Runnable can capture only effectively
                // final locals, and both variables are assigned more than once.
                final String response = body;
                final String error = errorMsg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            apiSuccessListener.onSuccess(response);
                        } else {
                            apiErrorListener.onError(error);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * try-with-resources closes the stream whether reading succeeds or throws.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read on a non-empty buffer returns at least one byte or -1, so the loop ends exactly
            // at end of stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decodes only after all bytes are collected, so a multi-byte character split across
            // two reads stays intact.
            return bytes.toString("UTF-8");
        }
    }
}
