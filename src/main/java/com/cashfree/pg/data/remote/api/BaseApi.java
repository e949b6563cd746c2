package com.cashfree.pg.data.remote.api;

import java.util.Collections;
import java.util.Map;

/**
 * The base of the payment server's APIs: the stage's base URL, the token header and the executor.
 */
public class BaseApi {
    /**
     * Set by the system property "payment.baseUrl.STAGE" (for example payment.baseUrl.PROD), ending
     * with "/"; blank when unset.
     */
    public String getBaseUrl(String stage) {
        return System.getProperty("payment.baseUrl." + stage, "");
    }

    public Map<String, String> getHeaders(String token) {
        return Collections.singletonMap("token", token);
    }

    public CFExecutor getCFExecutor() {
        return new CFExecutor();
    }
}
