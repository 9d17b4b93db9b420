/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.events;

/** Makes events. */
public final class EventFactory {

    private EventFactory() {
    }

    public static ExternalEvent createChangeEvent(long startDate, String message) {
        return new ExternalEvent(ExternalEvent.Type.CHANGE, startDate, message, false);
    }

    public static ExternalEvent createNotificationEvent(long startDate, String message, boolean cancel) {
        return new ExternalEvent(ExternalEvent.Type.NOTIFICATION, startDate, message, cancel);
    }
}
