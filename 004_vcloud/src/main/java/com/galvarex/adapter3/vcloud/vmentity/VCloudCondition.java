/*
 * Holds one vCloud condition with a colour severity and turns it into the adapter's two forms: a
 * notification event and a resource key. The constructor maps the colour string to an alert
 * criticality once, and every later call only reads the stored fields; all fields are final, so an
 * instance does not change after construction. The event takes its cancel wait cycle from the
 * shared VCloudProperties instance at the moment getExternalEvent is called.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.adapter3.events.EventFactory;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;

public class VCloudCondition {
    private final String      object;
    private final String      objectType;
    private final long        occurenceDate;
    private final String      details;
    private final String      summary;
    private final String      vCloudId;
    /**
     * Set by the constructor's colour mapping; never null, since an unmatched colour falls back to
     * NONE.
     */
    private final EventConstants.AlertCriticalityEnum    severity;

    public VCloudCondition(String object, String objectType, long occurenceDate, String details, String summary, String severity, String vCloudId) {
        this.object = object;
        this.objectType = objectType;
        this.occurenceDate = occurenceDate;
        this.details = details;
        this.summary = summary;

        // Matching is exact and case-sensitive: "orange" gives IMMEDIATE, but "Orange" or "grey"
        // gives NONE; a null severity throws NullPointerException, as any switch on a null String
        // does.
        switch (severity) {
            case "red":
                this.severity = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL;
                break;
            case "orange":
                this.severity = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE;
                break;
            case "yellow":
                this.severity = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING;
                break;
            case "blue":
                this.severity = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO;
                break;
            default:
                this.severity = EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_NONE;
        }


        this.vCloudId = vCloudId;


    }

    public String getObject() {
        return object;
    }

    public String getObjectType() {
        return objectType;
    }

    public long getOccurenceDate() {
        return occurenceDate;
    }

    public String getDetails() {
        return details;
    }

    public String getSummary() {
        return summary;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public String getvCloudId() {
        return vCloudId;
    }


    @Override
    public String toString () {
        return "Condition Object : \t\t" + object +
                "\t\tObject Type :\t\t" + objectType +
                "\t\tOccurenceDate : \t\t" + occurenceDate +
                "\t\tDetails :\t\t" + details +
                "\t\tSummary :\t\t" + summary;
    }

    /**
     * Builds the alert message from the summary and the details.
     * @return message it is some information about the particular alert
     */
    private String buildMessage() {
        String message = "";
        // Joins the two parts with a bare dot and no space, e.g. summary "Disk full" and details
        // "on host A" give "Disk full.on host A"; a null part appears as "null".
        message = this.summary + "." + this.details;

        return message;
    }

    /**
     * Creates a notification event for this condition with its severity and the configured cancel cycle.
     * @return the notification event
     */
    public ExternalEvent getExternalEvent() {
        String message = buildMessage();
        ExternalEvent event = EventFactory.createNotificationEvent(this.occurenceDate, message, false);
        event.setCriticality(this.severity);
        // Read from the VCloudProperties singleton on each call, so a changed configuration
        // affects only events built afterwards.
        event.setCancelWaitCycle(VCloudProperties.getInstance().getConfiguredAlertCancelCycle());

        return event;
    }


    /**
     * Returns the key of the resource this condition is about.
     * @return Resource Key of the resource, or null when the object type has no resource kind
     */
    public ResourceKey createResourceKeyFromVCloudCondition() {
        // The object type decides the resource kind; a type MiscUtils does not map ends here with
        // null, so callers must check the result.
        String resourceKind = MiscUtils.getResourceKindFromEntityType(this.objectType);

        if(resourceKind == null){
            return null;
        }

        // Unlike the event's key, the resource name is null; the object is identified only through
        // the UUID identifier added below.
        ResourceKey resourceKey = new ResourceKey(null, resourceKind, "vCloud");

        ResourceIdentifierConfig ric1 = new ResourceIdentifierConfig("UUID", this.object, true);
        resourceKey.addIdentifier(ric1);

        return resourceKey;
    }
}
