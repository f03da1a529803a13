/*
 * Stand-in for Google Analytics v2's Tracker (not served): each hit becomes a log line and
 * nothing leaves the process.
 */
package com.google.analytics.tracking.android;

import unnamed.Logger;
import unnamed.LoggerFactory;

public class Tracker {
    private Logger logger = LoggerFactory.getLogger();

    public void sendView(String screen) {
        this.logger.debug("Tracker", "view " + screen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        this.logger.debug("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendTransaction(Transaction transaction) {
        this.logger.debug("Tracker", "transaction " + transaction);
    }
}
