package com.norvevio.smarttouch.external.firebase.analytics;

import com.norvevio.smarttouch.log.Logger;

/**
 * Usage events and screen views. No analytics service is linked here, so they go to the log.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void logEvent(String event) {
        // The first argument tags the record as "event" or "screen" in the log.
        Logger.debug("event", event);
    }

    public void logEvent(String category, String action, String label, long value) {
        Logger.debug("event", category, action, label, value);
    }

    public void logScreen(String screen) {
        Logger.debug("screen", screen);
    }
}
