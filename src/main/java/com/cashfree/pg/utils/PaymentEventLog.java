/*
 * Each event becomes one text line made of its constant name, the source and, when the details map
 * is not empty, that map's toString. logEvents prints these lines at debug level under the tag
 * "PaymentEventLog", followed by the status line.
 */
package com.cashfree.pg.utils;

import com.cashfree.pg.utils.ApiConstants.PAYMENT_EVENTS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records the events of one payment in order and writes them out with its final status.
 */
public class PaymentEventLog {
    private final List<String> events = new ArrayList<>();

    public void addEvent(PAYMENT_EVENTS event, String source) {
        addEvent(event, source, Collections.<String, String>emptyMap());
    }

    public void addEvent(PAYMENT_EVENTS event, String source, Map<String, String> details) {
        events.add(event.name() + " " + source + (details.isEmpty() ? "" : " " + details));
    }

    /**
     * The list is not cleared after logging, so a second call prints every event again.
     */
    public void logEvents(String txStatus) {
        for (String event : events) {
            CLog.d("PaymentEventLog", event);
        }
        CLog.d("PaymentEventLog", "txStatus : " + txStatus);
    }
}
