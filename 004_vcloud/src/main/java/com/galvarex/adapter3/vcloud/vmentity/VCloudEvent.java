/*
 * Represents one vCloud event or task and turns it into an adapter change event and a resource
 * key. Two constructors fill the same fields. One takes a numeric status and a path-like event
 * type, reduces the path to its last two parts, and throws VCloudAdapterException when the path
 * has too few. The other takes a status string and a task operation name and looks the operation
 * up per entity type. After construction, the derived event type and status label feed
 * buildMessage, which getExternalEvent uses; createResourceKeyFromVCloudEntity depends only on the
 * entity name, ID and type.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.events.EventFactory;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;

import java.util.Locale;

public class VCloudEvent {

    private final String entityName;

    private final String entityId;

    private final String entityType;

    private final String eventId;

    /**
     * Not final because each constructor derives it through a helper after the other fields are
     * assigned; it holds the normalised type, not the raw input.
     */
    private String eventType;

    /**
     * Holds a label: a word chosen from the numeric status, or the task status string exactly as
     * given.
     */
    private String eventStatus;

    private final long eventTime;

    private final String vCloudId;

    /**
     * VCloudEvent Constructor
     *
     * @param entityName - name of the vCloud entity
     * @param entityId   - vCloud entity ID
     * @param entityType - entity type
     * @param eventId    - ID of the event
     * @param eventType  - type of event, a path whose last two parts form the event type
     * @param eventStatus - numeric status: 0 unknown, 2 success, 3 failure, anything else invalid
     * @param eventTime  - time of the event
     * @param vCloudId   - vCloud ID
     */
    public VCloudEvent(String entityName, String entityId, String entityType, String eventId, String eventType, int eventStatus, long eventTime, String vCloudId) throws VCloudAdapterException {
        this.entityName = entityName;
        this.entityId = entityId;
        this.entityType = entityType;
        this.eventId = eventId;
        // Default kept for any status code other than 0, 2 and 3, so 1 or 4 gives "Invalid".
        this.eventStatus = "Invalid";
        this.eventTime = eventTime;
        this.vCloudId = vCloudId;


        switch (eventStatus) {
            case 0:
                this.eventStatus = "Unknown";
                break;

            case 2:
                this.eventStatus = "Success";
                break;

            case 3:
                this.eventStatus = "Failure";
                break;

            default:
                break;

        }

        // Runs last; if getEventType throws, the exception leaves the constructor and no instance
        // is returned, so an event with a malformed type is never built.
        this.eventType = getEventType(eventType);

    }

    /**
     * Builds the event type from the last two "/"-separated parts of the given type, lower-cased and joined by "_".
     *
     * @param eventType
     * @return
     */
    private String getEventType(String eventType) throws VCloudAdapterException {
        String eventTypeResult = "";

        // String.split drops trailing empty parts, so "a/b/c/" yields three parts; a null
        // eventType throws NullPointerException here.
        String[] parts = eventType.split("/");
        int length = parts.length;

        // More than two parts are needed, so at least one segment must come before the pair; e.g.
        // "event/vm/create" gives "vm_create", while "vm/create" has only two parts and is
        // rejected.
        if (length > 2) {
            eventTypeResult = parts[length - 2].toLowerCase(Locale.ENGLISH) + "_" + parts[length - 1].toLowerCase(Locale.ENGLISH);
        } else {
            // The exception message includes the raw eventType, so the rejected value is visible
            // to whoever catches it.
            throw new VCloudAdapterException("Cannot compare the eventType string with the ones in whiteList! eventType=" + eventType);
        }

        return eventTypeResult;
    }

    /**
     * VCloudEvent constructor for task events
     *
     * @param entityName   - name of the vCloud entity
     * @param entityId     - vCloud entity ID
     * @param entityType   - entity type
     * @param eventId      - ID of the event
     * @param eventType    - task operation name
     * @param eventStatus - status of the event
     * @param eventTime    - time of the event
     * @param vCloudId     - vCloud ID
     */
    public VCloudEvent(String entityName, String entityId, String entityType, String eventId, String eventType, String eventStatus, long eventTime, String vCloudId) {
        this.entityName = entityName;
        this.entityId = entityId;
        this.entityType = entityType;
        this.eventId = eventId;
        this.eventStatus = eventStatus;
        this.eventTime = eventTime;
        this.vCloudId = vCloudId;
        // Unlike the numeric constructor, this one throws nothing for unknown input: an unmapped
        // entity type or operation leaves the event type as an empty string.
        this.eventType = getTaskEventType(entityType, eventType);
    }

    // Maps a task operation of the given entity type to its event type; unknown pairs give ""
    private String getTaskEventType(String entityType, String eventType) {
        String eventTypeResult = "";
        // The outer switch picks the entity type and the inner switch the operation; a null
        // entityType throws NullPointerException, while a null operation throws only once the
        // entity type has matched a case.
        switch (entityType) {
            case "org":
                switch (eventType) {
                    // The same operation name can map differently per entity: "jobDisable" gives
                    // "org_disable" here but "providervdc_disable" under providervdc.
                    case "jobDisable":
                        eventTypeResult = "org_disable";
                        break;

                    case "jobCreate":
                        eventTypeResult = "org_create";
                        break;

                    case "catalogSyncAll":
                        eventTypeResult = "org_catalogsync";
                        break;

                    case "jobDelete":
                        eventTypeResult = "org_delete";
                        break;
                }
                break;
            case "host":
                switch (eventType) {
                    // Several operations share a result: rclEnableHost and jobCrosshostEnable both
                    // give "host_enable", and jobRepair and rclRepairHost both give "host_repair".
                    case "rclEnableHost":
                        eventTypeResult = "host_enable";
                        break;
                    case "rclDisableHost":
                        eventTypeResult = "host_disable";
                        break;
                    case "jobInstall":
                        eventTypeResult = "host_install";
                        break;
                    case "rclPrepareHost":
                        eventTypeResult = "host_prepare";
                        break;
                    case "jobCrosshostEnable":
                        eventTypeResult = "host_enable";
                        break;
                    case "jobAdd":
                        eventTypeResult = "host_add";
                        break;
                    case "jobUpdate":
                        eventTypeResult = "host_update";
                        break;
                    case "jobUninstall":
                        eventTypeResult = "host_uninstall";
                        break;
                    case "rclUnprepareHost":
                        eventTypeResult = "host_unprepare";
                        break;
                    case "jobRepair":
                        eventTypeResult = "host_repair";
                        break;
                    case "rclRepairHost":
                        eventTypeResult = "host_repair";
                        break;
                }
                break;
            case "vdc":
                switch (eventType) {
                    case "vdcUpdateVdc":
                        eventTypeResult = "vdc_modify";
                        break;
                    case "vdcCreateVdc":
                        eventTypeResult = "vdc_create";
                        break;
                    case "vdcDeleteVdc":
                        eventTypeResult = "vdc_delete";
                        break;
                }
                break;
            case "networkpool":
                switch (eventType) {
                    case "networkRepairNetworkPool":
                        eventTypeResult = "networkpool_repair";
                        break;
                    case "networkDeleteNetworkPool":
                        eventTypeResult = "networkpool_delete";
                        break;
                    // Both pool creation operations report the same "networkpool_create" type.
                    case "networkCreateFencePoolTypeNetworkPool":
                        eventTypeResult = "networkpool_create";
                        break;
                    case "networkCreateNetworkPool":
                        eventTypeResult = "networkpool_create";
                        break;
                    case "networkUpdateNetworkPool":
                        eventTypeResult = "networkpool_modify";
                        break;
                }
                break;
            case "network":
                switch (eventType) {
                    case "networkUpdateNetwork":
                        eventTypeResult = "network_modify";
                        break;
                    case "networkCreateExternalNetwork":
                        eventTypeResult = "network_create";
                        break;
                    case "networkDelete":
                        eventTypeResult = "network_delete";
                        break;
                }
                break;
            case "providervdc":
                switch (eventType) {
                    case "rclUpdateProviderVdcStorageProfiles":
                        eventTypeResult = "providervdc_modify";
                        break;
                    // jobEnable is mapped only for providervdc, and jobDisable only for
                    // providervdc and org; for any other entity type they give the empty string.
                    case "jobEnable":
                        eventTypeResult = "providervdc_enable";
                        break;
                    case "jobDisable":
                        eventTypeResult = "providervdc_disable";
                        break;
                    case "rclCreateProviderVdc":
                        eventTypeResult = "providervdc_create";
                        break;
                    case "rclDeleteProviderVdc":
                        eventTypeResult = "providervdc_delete";
                        break;
                }
                break;
            // The vimserver entity type produces results prefixed with "vcenter", and both
            // connection operations give "vcenter_startconnect".
            case "vimserver":
                switch (eventType) {
                    case "jobVcStartConnection":
                        eventTypeResult = "vcenter_startconnect";
                        break;
                    case "systemForceReconnectVimserver":
                        eventTypeResult = "vcenter_startconnect";
                        break;
                    case "systemUpdateVimserver":
                        eventTypeResult = "vcenter_update";
                        break;
                    case "systemRefreshVimserver":
                        eventTypeResult = "vcenter_refresh";
                        break;
                }
                break;
        }

        return eventTypeResult;
    }

    /**
     * Creates a change event for this vCloud event.
     *
     * @return the change event
     */
    public ExternalEvent getExternalEvent() {
        String message = buildMessage();

        // The change event takes the event time given at construction and the message built from
        // the normalised type and the status label.
        return EventFactory.createChangeEvent(this.eventTime, message);
    }


    /**
     * Returns the key of the resource this event is about.
     *
     * @return Resource Key of the resource, or null when the entity type has no resource kind
     */
    public ResourceKey createResourceKeyFromVCloudEntity() {
        String resourceKind = MiscUtils.getResourceKindFromEntityType(this.entityType);

        if (resourceKind == null) {
            return null;
        }

        // Uses the entity name as the resource name and the entity ID as the UUID identifier; the
        // method returns null earlier when MiscUtils has no resource kind for the entity type.
        ResourceKey resourceKey = new ResourceKey(this.entityName, resourceKind, "vCloud");

        ResourceIdentifierConfig ric1 = new ResourceIdentifierConfig("UUID", this.entityId, true);
        resourceKey.addIdentifier(ric1);

        return resourceKey;
    }


    /**
     * Builds the event message from the entity, the event type and the status.
     *
     * @return message it is some information about the particular event
     */
    private String buildMessage() {
        String message = "";
        try {
            // E.g. name "web01", type "vm", event type "vm_create" and status "Success" give
            // "Entity Name=web01 Type=vm Event=vm_create Status=Success"; the event part is the
            // normalised type, not the raw input.
            message = "Entity Name=" + this.entityName + " Type=" + this.entityType + " Event=" + fixedEventTypeString() + " Status=" + eventStatus;
        } catch (VCloudAdapterException e) {
            message = "Entity Name=" + this.entityName + " Event=" + this.eventType + " Status=" + eventStatus;
        }
        return message;
    }

    public String fixedEventTypeString() throws VCloudAdapterException {
        // Returns the stored normalised type through the no-argument getter, not the private
        // getEventType(String) overload that parses a path.
        return this.getEventType();
    }

    //Getters
    public long getEventTime() {
        return eventTime;
    }

    /**
     * Returns the normalised type, e.g. "vm_create" or "host_enable", which is empty for an
     * unmapped task operation.
     */
    public String getEventType() {
        return eventType;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityId() {
        return entityId;
    }

}
