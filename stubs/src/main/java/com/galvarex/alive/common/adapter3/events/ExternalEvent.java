/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.events;

/** An event an adapter reports on a resource: a change event or a notification (alert) event. */
public class ExternalEvent {

    public enum Type {
        CHANGE,
        NOTIFICATION
    }

    private final Type type;
    private final long startDate;
    private final String notificationMessage;
    private final boolean cancel;
    private EventConstants.AlertCriticalityEnum criticality =
            EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE;
    private int cancelWaitCycle;

    ExternalEvent(Type type, long startDate, String notificationMessage, boolean cancel) {
        this.type = type;
        this.startDate = startDate;
        this.notificationMessage = notificationMessage;
        this.cancel = cancel;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setCriticality(EventConstants.AlertCriticalityEnum criticality) {
        this.criticality = criticality;
    }

    public void setCancelWaitCycle(int cancelWaitCycle) {
        this.cancelWaitCycle = cancelWaitCycle;
    }

    @Override
    public String toString() {
        return type + (cancel ? " (cancel)" : "") + " @" + startDate + " " + criticality + ": " + notificationMessage;
    }
}
