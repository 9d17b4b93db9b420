/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.events;

/** Event constants. */
public final class EventConstants {

    private EventConstants() {
    }

    /** Criticality of a notification event. */
    public enum AlertCriticalityEnum {
        ALERT_CRITICALITY_LEVEL_NONE,
        ALERT_CRITICALITY_LEVEL_INFO,
        ALERT_CRITICALITY_LEVEL_WARNING,
        ALERT_CRITICALITY_LEVEL_IMMEDIATE,
        ALERT_CRITICALITY_LEVEL_CRITICAL
    }
}
