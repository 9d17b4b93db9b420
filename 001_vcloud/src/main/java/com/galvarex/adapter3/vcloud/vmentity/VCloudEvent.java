/*
 * Holds one event about a vCloud entity and turns it into the two forms the adapter uses: a change
 * event with a one-line summary message, and a resource key that identifies the entity. The two
 * constructors normalise their raw input in different ways. The one taking an int status maps the
 * status code to a word and builds the event type from the last two segments of a slash-separated
 * path; it throws when the path has fewer than three segments. The one taking a string status
 * keeps the status as given and looks the event type up in a fixed table keyed by entity type and
 * task name. Only the constructors set eventType and eventStatus.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.events.EventFactory;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;

import java.util.Locale;

/**
 * VCloudEvent.
 */
public class VCloudEvent {

	private final String entityName;
	private final String entityId;
	private final String entityType;
	private final String eventId;
	/**
	 * Holds the normalised "kind_action" form, such as "vdc_create". It is an empty string when
	 * the task-table constructor finds no match.
	 */
	private String eventType;
	private String eventStatus;
	/**
	 * Passed straight to EventFactory as the time of the change event.
	 */
	private final long eventTime;
	private final String vCloudId;

	/**
	 * getExternalEvent.
	 * @return Returns the ExternalEvent.
	 */
	public ExternalEvent getExternalEvent() {
		// The message is rebuilt on each call from the current fields, so the event always
		// reflects the normalised type and status.
		String message = buildMessage();
		return EventFactory.createChangeEvent(this.eventTime, message);
	}

	/**
	 * Returns null when MiscUtils maps the entity type to no resource kind. Callers must handle
	 * that case before using the key.
	 */
	public ResourceKey createResourceKeyFromVCloudEntity() {
		String resourceKind = MiscUtils.getResourceKindFromEntityType(this.entityType);
		if (resourceKind == null)
			return null;
		// The key carries the entity name and the mapped kind under the fixed adapter kind
		// "vCloud". It then gets two identifiers: the entity UUID and the vCloud ID.
		ResourceKey resourceKey = new ResourceKey(this.entityName, resourceKind, "vCloud");
		ResourceIdentifierConfig ric1 = new ResourceIdentifierConfig("UUID", this.entityId, true);
		resourceKey.addIdentifier(ric1);
		ResourceIdentifierConfig ric2 = new ResourceIdentifierConfig("VCloudID", this.vCloudId, true);
		resourceKey.addIdentifier(ric2);

		return resourceKey;
	}

	private String buildMessage() {
		String message = "";
		try {
			// For example, name web01, type vdc, event vdc_create and status Success give "Entity
			// Name=web01 Type=vdc Event=vdc_create Status=Success".
			message = "Entity Name=" + this.entityName + " Type=" + this.entityType + " Event=" + fixedEventTypeString() + " Status=" + this.eventStatus;
		} catch (VCloudAdapterException e) {
			// This message leaves out the Type field and reads eventType directly instead of going
			// through fixedEventTypeString.
			message = "Entity Name=" + this.entityName + " Event=" + this.eventType + " Status=" + this.eventStatus;
		}
		return message;
	}

	/**
	 * VCloudEvent.
	 * @param entityName entityName
	 * @param entityId entityId
	 * @param entityType entityType
	 * @param eventId eventId
	 * @param eventType eventType
	 * @param eventStatusIn eventStatus
	 * @param eventTime eventTime
	 * @param vCloudId vCloudId
	 * @throws VCloudAdapterException VCloudAdapterException
	 */
	public VCloudEvent(String entityName, String entityId, String entityType, String eventId, String eventType,
					   int eventStatusIn, long eventTime, String vCloudId) throws VCloudAdapterException {
		this.entityName = entityName;
		this.entityId = entityId;
		this.entityType = entityType;
		this.eventId = eventId;
		// This value stays for any code other than 0, 2 or 3. For example, a code of 1 or 4 leaves
		// the status as "Invalid".
		this.eventStatus = "Invalid";
		this.eventTime = eventTime;
		this.vCloudId = vCloudId;

		switch (eventStatusIn) {
		case 0:
			this.eventStatus = "Unknown";
			break;
		case 2:
			this.eventStatus = "Success";
			break;
		case 3:
			this.eventStatus = "Failure";
			break;
		}


		// The fields are assigned first, but if the event type cannot be parsed this throws and
		// the constructor fails, so no object is created.
		this.eventType = getEventType(eventType);
	}

	/**
	 * Takes the last two path segments, lower-cased with the English locale, and joins them with
	 * an underscore. For example, "a/b/VDC/Create" gives "vdc_create".
	 */
	private String getEventType(String eventType) throws VCloudAdapterException {
		String eventTypeResult = "";

		// String.split drops trailing empty strings. A path like "a/b/" therefore yields only two
		// parts and is rejected below.
		String[] parts = eventType.split("/");
		int length = parts.length;

		// At least three segments are needed, so "vdc/create" throws even though it has two usable
		// parts.
		if (length > 2) {
			eventTypeResult = parts[length - 2].toLowerCase(Locale.ENGLISH) + "_" + parts[length - 1].toLowerCase(Locale.ENGLISH);
		} else {
			throw new VCloudAdapterException("Cannot compare the eventType string with the ones in whiteList! eventType="
					+ eventType);
		}
		return eventTypeResult;
	}


	/**
	 * VCloudEvent.
	 * @param entityName name
	 * @param entityId UUID
	 * @param entityType type
	 * @param eventId id
	 * @param eventType event
	 * @param eventStatus status
	 * @param eventTime time of the event
	 * @param vCloudId vCloud ID
	 */
	public VCloudEvent(String entityName, String entityId, String entityType, String eventId, String eventType,
					   String eventStatus, long eventTime, String vCloudId) {
		this.entityName = entityName;
		this.entityId = entityId;
		this.entityType = entityType;
		this.eventId = eventId;
		this.eventStatus = eventStatus;
		this.eventTime = eventTime;
		this.vCloudId = vCloudId;

		this.eventType = getTaskEventType(entityType, eventType);

	}

	/**
	 * Returns an empty string when either the entity type or the task name is not in the table.
	 * The same task name can map to different results under different entity types: jobDisable
	 * gives org_disable for org but providervdc_disable for providervdc.
	 */
	private String getTaskEventType(String entityType, String eventType) {
		String eventTypeResult = "";
		switch (entityType) {
		case "org":
			switch (eventType) {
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
			// Several task names share one result here. jobCrosshostEnable and rclEnableHost both
			// give host_enable, and jobRepair and rclRepairHost both give host_repair.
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
		case "vimserver":
			switch (eventType) {
			case "jobVcStartConnection":
				// Entities of type vimserver produce event types with the vcenter prefix rather
				// than vimserver.
				eventTypeResult = "vcenter_startconnect";
				break;
			case "systemForceReconnectVimserver": // respective system event
				eventTypeResult = "vcenter_startconnect";
				break;
			case "systemUpdateVimserver": // respective system event
				eventTypeResult = "vcenter_update";
				break;
			case "systemRefreshVimserver": // respective system event
				eventTypeResult = "vcenter_refresh";
				break;
			}
			break;
		// Any other entity type leaves the result as the empty string.
		default:
			break;
		}
		return eventTypeResult;
	}


	/**
	 * fixedEventTypeString.
	 * @return Returns the fixedEventTypeString.
	 * @throws VCloudAdapterException VCloudAdapterException
	 */
	public String fixedEventTypeString() throws VCloudAdapterException {
		// Returns the stored, already normalised value and does no parsing of its own.
		return getEventType();
	}

	/**
	 * getEventTime.
	 * @return Returns the eventTime.
	 */
	public long getEventTime() {
		return this.eventTime;
	}

	/**
	 * getEventType.
	 * @return Returns the eventType.
	 */
	public String getEventType() {
		return this.eventType;
	}

	/**
	 * getEntityName.
	 * @return Returns the entityName.
	 */
	public String getEntityName() {
		return this.entityName;
	}

	/**
	 * getEntityId.
	 * @return Returns the entity UUID.
	 */
	public String getEntityId() {
		return this.entityId;
	}
}
