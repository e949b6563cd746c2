package com.cashfree.pg.utils;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;

public final class CFResponseGenerator {
    /**
     * The stored "orderId", or null when none is stored.
     */
    public static String getOrderId(SDKPreferencesRepository preferencesRepository) {
        return preferencesRepository.getPref("orderId", null);
    }
}
