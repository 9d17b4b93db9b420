/*
 * Holds one vCloud condition (affected object, its type, time, text and severity) and turns it
 * into an alert: getExternalEvent builds the event and createResourceKeyFromVCloudCondition builds
 * the key of the resource it belongs to. The colour severity string is mapped to an alert
 * criticality once, in the constructor, and every field is final afterward.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.adapter3.events.EventFactory;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;

/**
 * Class for the conditions that are translated into Vcops Alarms
 *
 */
public class VCloudCondition {

    private final String object;
    private final String objectType;
    private final long occurenceDate;
    private final String details;
    private final String summary;
    private final EventConstants.AlertCriticalityEnum severity;
    private final String vCloudId;

    public VCloudCondition(String object, String objectType, long occurenceDate, String details, String summary, String severity, String vCloudId) {
        this.object = object;
        this.objectType = objectType;
        this.occurenceDate = occurenceDate;
        this.details = details;
        this.summary = summary;
        // Matching is exact and case-sensitive: "orange" gives IMMEDIATE, while "Orange" or any
        // unknown colour falls to NONE; a null severity throws NullPointerException from the
        // switch.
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
                break;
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
    public String toString() {
        // Severity and vCloudId are left out of this text.
        return "Condition Object : \t\t" + object + "\t\tObject Type :\t\t" + objectType
                + "\t\tOccurenceDate : \t\t" + occurenceDate + "\t\tDetails :\t\t"
                + details + "\t\tSummary :\t\t" + summary;
    }

    /**
     * 
     * @return Properly build message for the Vcops Alarm
     */
    private String buildMessage() {
        String message = "";
        // Joins with a single dot and no space, e.g. summary "Disk full" and details "vol1" give
        // "Disk full.vol1"; a null part prints as "null".
        message = summary + "." + details;
        return message;
    }

    /**
     * 
     * @return ExternalEvent built out of the VCloudCondition object
     */
    public ExternalEvent getExternalEvent() {
        String message = buildMessage();
        // The event time is the condition's occurrence date, not the current time.
        ExternalEvent event = EventFactory.createNotificationEvent(occurenceDate, message, false);
        event.setCriticality(severity);
        // The cancel wait cycle comes from the shared VCloudProperties instance, so every
        // condition event gets the same configured value.
        event.setCancelWaitCycle(VCloudProperties.getInstance().getConfiguredAlertCancelCycle());
        return event;
    }

    /*
    Create a correct resource key
     */
    public ResourceKey createResourceKeyFromVCloudCondition() {
        String resourceKind = MiscUtils.getResourceKindFromEntityType(objectType);
        // Object types MiscUtils cannot map to a resource kind yield null, so callers must check
        // before using the key.
        if (resourceKind == null) {
            return null;
        } else {
            // The key gets the string "vCloud", as VCloudEntity.getResourceKey passes, and two
            // identifiers: UUID from the condition's object and VCloudID from its vCloud ID, each
            // created with the flag true.
            ResourceKey resourceKey = new ResourceKey(null, resourceKind, "vCloud");
            ResourceIdentifierConfig ric1 = new ResourceIdentifierConfig("UUID", object, true);
            resourceKey.addIdentifier(ric1);
            ResourceIdentifierConfig ric2 = new ResourceIdentifierConfig("VCloudID", vCloudId, true);
            resourceKey.addIdentifier(ric2);
            return resourceKey;
        }
    }

}
