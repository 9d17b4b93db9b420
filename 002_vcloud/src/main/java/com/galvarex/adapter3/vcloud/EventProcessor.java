/*
 * Turns vCloud events and conditions into external events on the resources the adapter monitors.
 * processEvents replays events parked in earlier cycles, reloads the event-type white list,
 * queries events newer than the time saved in the instance properties, and then adds, parks or
 * drops each one before saving the newest event time. Events are parked when their resource is
 * reported as new. processConditions does the same for conditions but always starts from time
 * zero. The parked sets are instance state, so one EventProcessor must be reused across collect
 * cycles for replay to work.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.properties.InstanceProperties;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.sdk.VCloudException;
import com.galvarex.adapter3.vcloud.vmentity.VCloudCondition;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEvent;
import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminEventRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultConditionRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultEventRecordType;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventProcessor {
    /**
     * Gives each parked event one more try: events whose resource is now monitored are added,
     * those still without a resource config are logged and discarded, and the set is emptied at
     * the end whatever the outcome.
     */
    private static void processPreviousEvents(Logger logger, VCloudAdapter adapter, Set<VCloudEvent> events) throws VCloudAdapterException {
        for (VCloudEvent vCloudEvent : events) {
            String eventType = vCloudEvent.fixedEventTypeString();
            ResourceKey resKey = vCloudEvent.createResourceKeyFromVCloudEntity();
            if (resKey == null) {
                // no resource key.
                continue;
            }
            ResourceConfig rc = adapter.getMonitoringResource(resKey);
            if (rc == null) {
                logger.warn("RecourceConfig is null for a resource that does not exist (maybe an old vCloud entity) with " + "resKey=" + resKey + " - eventType=" + eventType);
                continue;
            }
            ExternalEvent exEvent = vCloudEvent.getExternalEvent();
            if (!adapter.addEvent(rc, exEvent)) {
                logger.error("Unable to add event (" + rc.getResourceName() + ":" + exEvent.getNotificationMessage() +
                    ")");
                continue;
            }
            logger.debug("Event added successfully for resourceName = " + rc.getResourceName());
        }
        events.clear();
    }

    public EventProcessor(AdapterLoggerFactory adapterLoggerFactory, VCloudAdapter adapter) {
        this.logger = adapterLoggerFactory.getLogger(EventProcessor.class);
        this.adapter = adapter;
    }

    /**
     * tenantCredential picks both the white list file and the query: the tenant event query when
     * true, the admin event query when false. On the first collect cycle nothing is queried and
     * the current time is saved as the baseline, so events from before that point are never
     * reported.
     */
    public void processEvents(CollectResult collectResult, boolean tenantCredential) throws VCloudException, VCloudAdapterException {
        logger.info("Processing events...");
        // process previous events
        processPreviousEvents(logger, adapter, vCloudLastCycleEventSet);
        // process previous events for vapps and vms once the adapter asks for it
        if (this.adapter.isProcessPreviousVAppEvents()) {
            // The vApp and VM sets are replayed only when the adapter raises the matching flag,
            // and the flag is cleared right after, so each request triggers one replay.
            processPreviousEvents(logger, adapter, vappLastCycleEventSet);
            this.adapter.setProcessPreviousVAppEvents(false);
        }
        if (this.adapter.isProcessPreviousVMEvents()) {
            processPreviousEvents(logger, adapter, vmLastCycleEventSet);
            this.adapter.setProcessPreviousVMEvents(false);
        }
        // load the event type white list.
        populateEventsWhiteList(tenantCredential);
        // Defaults to now, which is the value the first cycle saves; later cycles overwrite it
        // from the stored text.
        long lastEventTime = System.currentTimeMillis();
        // The stored text keeps milliseconds and is parsed and written with this same pattern and
        // default time zone, so it round-trips exactly; e.g. a stored value ending 10:00:00:000
        // and events at 10:00:05.120 and 10:00:09.400 leave a value ending 10:00:09:400.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        if (!adapter.isFirstCollectCycle()) {
            // Query the events
            try {
                InstanceProperties instProp = adapter.getInstProps();
                Date date = sdf.parse(instProp.getLastEventTime());
                lastEventTime = date.getTime();
            } catch (ParseException e) {
                String errMessage = String.format("Error parsing last event time = %s " +
                    "  from properties file = %s", adapter.getInstProps().getLastEventTime(), adapter.getInstProps().getInstanceName());
                logger.error(errMessage, e);
                // A malformed stored time aborts the whole call: no new events are processed and
                // the stored time is not updated.
                throw new VCloudAdapterException(errMessage);
            }
            Set<VCloudEvent> vCloudCurrentEventSet = new HashSet<VCloudEvent>();
            if (tenantCredential) {
                vCloudCurrentEventSet.addAll(queryEvents(lastEventTime));
            } else {
                vCloudCurrentEventSet.addAll(queryAdminEvents(lastEventTime));
            }
            for (VCloudEvent vCloudEvent : vCloudCurrentEventSet) {
                // The newest time is taken before any filtering, so filtered or dropped events
                // still move the saved time forward and are not fetched again.
                long thisEventTime = vCloudEvent.getEventTime();
                if (thisEventTime > lastEventTime) {
                    lastEventTime = thisEventTime;
                }
                String eventType = vCloudEvent.fixedEventTypeString();
                // An empty white list lets every type through; otherwise the type string must
                // equal one of the entries, which were lowercased when loaded.
                if (!whiteList.isEmpty() && !whiteList.contains(eventType)) {
                    // event will not be included
                    logger.debug("Event filtered because the type=" + eventType + " is not in white list!");
                    continue;
                }
                ResourceKey resKey = vCloudEvent.createResourceKeyFromVCloudEntity();
                if (resKey == null) {
                    // no resource key, event cannot be added
                    // do not add it to any set
                    continue;
                }
                ResourceConfig rc = adapter.getMonitoringResource(resKey);
                if (rc == null) {
                    // the resource does not exist yet or it does not exist anymore
                    if (adapter.isNewResource(resKey)) {
                        if ("VAPP".equals(resKey.getResourceKind())) {
                            vappLastCycleEventSet.add(vCloudEvent);
                        } else if ("VIRTUAL_MACHINE".equals(resKey.getResourceKind())) {
                            vmLastCycleEventSet.add(vCloudEvent);
                        } else {
                            vCloudLastCycleEventSet.add(vCloudEvent);
                        }
                    } else {
                        // A missing config for a resource that is not new is only logged, and the
                        // event is not kept.
                        logger.error("RecourceConfig is null for existing resource with " + "resKey=" + resKey + " - eventType=" + eventType);
                    }
                    continue;
                }
                ExternalEvent exEvent = vCloudEvent.getExternalEvent();
                if (!adapter.addEvent(rc, exEvent)) {
                    logger.error("Unable to add event (" + rc.getResourceName() + ":" + exEvent.getNotificationMessage() +
                        ")");
                    continue;
                }
                logger.debug("Event added successfully for resourceName = " + rc.getResourceName());
            } // for vCloudEvent
        }
        // Saved on every call; when no newer event arrived it is the parsed stored time unchanged,
        // or now on the first cycle.
        adapter.getInstProps().setLastEventTime(sdf.format(new Date(lastEventTime)));
    }

    /**
     * Unlike events, the cutoff is always zero, so every condition returned by the query is
     * considered on each call, and the parked-condition set is emptied first rather than replayed.
     * The saved condition time is the newest occurrence seen; with no conditions it is the epoch
     * formatted in the default time zone.
     */
    public void processConditions(CollectResult collectResult) throws VCloudException, VCloudAdapterException {
        long lastConditionTime = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        vCloudLastCycleConditionSet.clear();
        Set<VCloudCondition> vCloudConditions = queryConditions(lastConditionTime);
        for (VCloudCondition vCloudCondition : vCloudConditions) {
            long thisConditionTime = vCloudCondition.getOccurenceDate();
            if (thisConditionTime > lastConditionTime) {
                lastConditionTime = thisConditionTime;
            }
            ResourceKey resKey = vCloudCondition.createResourceKeyFromVCloudCondition();
            if (resKey == null) {
                // no resource key, condition cannot be added
                // do not add it to any set
                continue;
            }
            ResourceConfig rc = adapter.getMonitoringResource(resKey);
            if (rc == null) {
                // the resource does not exist yet or it does not exist anymore
                if (adapter.isNewResource(resKey)) {
                    vCloudLastCycleConditionSet.add(vCloudCondition);
                } else {
                    logger.error("RecourceConfig is null for existing resource with " + "resKey=" + resKey + " - conditionType=" + vCloudCondition.getObjectType());
                }
                continue;
            }
            logger.debug("Resource Config is not null for vCloud Condition : " + vCloudCondition.getObject());
            ExternalEvent exEvent = vCloudCondition.getExternalEvent();
            logger.debug("Condition added successfully for resourceName = " + rc.getResourceName());
            if (!adapter.addEvent(rc, exEvent)) {
                logger.error("Unable to add Condition (" + rc.getResourceName() + ":" + exEvent.getNotificationMessage() + ")");
                continue;
            }
            logger.debug("Condition added successfully for resourceName = " + rc.getResourceName());
        } // for vCloudCondition
        adapter.getInstProps().setLastConditionTime(sdf.format(new Date(lastConditionTime)));
    }
    
    /**
     * Loads every page of the tenant event query into memory, then reads it in one pass. The pass
     * stops at the first record whose time is not after lastEventTime and does not examine later
     * records, so it yields every new event only if records arrive newest first.
     */
    public Set<VCloudEvent> queryEvents(long lastEventTime) throws VCloudException, VCloudAdapterException {
        Set<VCloudEvent> vCloudCurrentEventSet = new HashSet<VCloudEvent>();
        List<QueryResultEventRecordType> eventRecordResult = new ArrayList<QueryResultEventRecordType>();
        ListIterator<VcdClient.QueryListPage<QueryResultEventRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.EVENT.value(), QueryResultEventRecordType.class).execute();
        while (queryListPageIterator.hasNext()) {
            eventRecordResult.addAll(queryListPageIterator.next().getPage());
        }
        int totalEvents = 0;
        int systemEvents = 0;
        int userEvents = 0;
        List<QueryResultEventRecordType> eventRecordList = eventRecordResult;
        logger.debug("eventRecordList.size = " + eventRecordList.size());
        logger.debug("eventId       eventType       entName     entType     entityId        linkSize    orgName     time        status");

        // The while runs at most once because of the trailing break; it gives the labelled break
        // its target and skips the pass when the query returned nothing.
        events: while (eventRecordResult.size() > 0) {
            for (QueryResultEventRecordType eventRecord : eventRecordResult) {
                XMLGregorianCalendar timestamp = eventRecord.getTimeStamp();
                // adjust timestamp based on the timezone
                timestamp.normalize();
                // After normalize the value sits at zero offset; the epoch milliseconds taken from
                // it are what lastEventTime is compared against.
                GregorianCalendar gCal = timestamp.toGregorianCalendar();
                long eventTime = gCal.getTimeInMillis();
                if (eventTime <= lastEventTime) {
                    logger.debug("Event time " + eventTime + " is less that last event time " + lastEventTime);
                    break events;
                }
                totalEvents++;
                String entityId = eventRecord.getEntity();
                String eventId = eventRecord.getId();
                String entityName = eventRecord.getEntityName();
                String entityType = eventRecord.getEntityType();
                String eventType = eventRecord.getEventType();
                
                String orgName = eventRecord.getOrgName().trim();
                
                List<LinkType> link = eventRecord.getLink();
                int linkSize = 0;
                if (link != null) {
                    linkSize = link.size();
                }

                // Only userEvents is counted here, for records with an empty org name; the
                // counters feed the debug log and nothing else.
                if (orgName.isEmpty()) {
                    userEvents++;
                }

                // The adapter instance's resource name becomes the vCloud id on every event, or an
                // empty string when the adapter has no instance resource.
                ResourceConfig rci = adapter.getAdapterInstResource();
                String vcloudid = "";
                if (rci != null) {
                    vcloudid = rci.getResourceName();
                }
                Integer eventStatus = eventRecord.getEventStatus();
                VCloudEvent vCloudEvent = new VCloudEvent(entityName, entityId, entityType, eventId, eventType, eventStatus.intValue(), eventTime, vcloudid);
                // Records equal under VCloudEvent's equality collapse into one set entry.
                vCloudCurrentEventSet.add(vCloudEvent);
                if (logger.isDebugEnabled()) {
                    logger.debug(eventId + "\t\t" + eventType + "\t\t" + entityName + "\t\t" + entityType + "\t\t" + entityId + "\t\t" + linkSize + "\t\t" + orgName + "\t\t" + eventTime + "\t\t" + eventStatus);
                }
            } // for eventRecord
            // all fetched records have been read in one pass
            break;
        } // events:
        logger.debug("TotalEvents = " + totalEvents + "     systemEvents = " + systemEvents + "     userEvents = " + userEvents);
        return vCloudCurrentEventSet;
    }

    /**
     * Same flow as queryEvents against the admin event query, with two differences: records whose
     * entity name is System, in any case, are skipped, and records whose org name is System are
     * counted as system events.
     */
    private Set<VCloudEvent> queryAdminEvents(long lastEventTime) throws VCloudException, VCloudAdapterException {
        Set<VCloudEvent> vCloudCurrentEventSet = new HashSet<VCloudEvent>();
        List<QueryResultAdminEventRecordType> eventRecordResult = new ArrayList<QueryResultAdminEventRecordType>();
        ListIterator<VcdClient.QueryListPage<QueryResultAdminEventRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.ADMINEVENT.value(), QueryResultAdminEventRecordType.class).execute();
        while (queryListPageIterator.hasNext()) {
            eventRecordResult.addAll(queryListPageIterator.next().getPage());
        }
        int totalEvents = 0;
        int systemEvents = 0;
        int userEvents = 0;
        List<QueryResultAdminEventRecordType> eventRecordList = eventRecordResult;
        logger.debug("eventRecordList.size = " + eventRecordList.size());
        logger.debug("eventId       eventType       entName     entType     entityId        linkSize    orgName     time        status");

        events: while (eventRecordResult.size() > 0) {
            for (QueryResultAdminEventRecordType eventRecord : eventRecordResult) {
                XMLGregorianCalendar timestamp = eventRecord.getTimeStamp();
                // adjust timestamp based on the timezone
                timestamp.normalize();
                GregorianCalendar gCal = timestamp.toGregorianCalendar();
                long eventTime = gCal.getTimeInMillis();
                if (eventTime <= lastEventTime) {
                    logger.debug("Event time " + eventTime + " is less that last event time " + lastEventTime);
                    break events;
                }
                totalEvents++;
                String entityId = eventRecord.getEntity();
                String eventId = eventRecord.getId();
                String entityName = eventRecord.getEntityName();
                String entityType = eventRecord.getEntityType();
                String eventType = eventRecord.getEventType();
                String orgName = eventRecord.getOrgName().trim();
                List<LinkType> link = eventRecord.getLink();
                int linkSize = 0;
                if (link != null) {
                    linkSize = link.size();
                }
                // This skip comes after the cutoff check and the total count, so such records
                // still end the pass when old and still count in totalEvents.
                if (entityName.equalsIgnoreCase("System")) {
                    continue;
                }

                if (orgName.equalsIgnoreCase("System")) {
                    systemEvents++;
                }
                if (orgName.isEmpty()) {
                    userEvents++;
                }

                ResourceConfig rci = adapter.getAdapterInstResource();
                String vcloudid = "";
                if (rci != null) {
                    vcloudid = rci.getResourceName();
                }
                Integer eventStatus = eventRecord.getEventStatus();
                VCloudEvent vCloudEvent = new VCloudEvent(entityName, entityId, entityType, eventId, eventType, eventStatus.intValue(), eventTime, vcloudid);
                vCloudCurrentEventSet.add(vCloudEvent);
                if (logger.isDebugEnabled()) {
                    logger.debug(eventId + "\t\t" + eventType + "\t\t" + entityName + "\t\t" + entityType + "\t\t" + entityId + "\t\t" + linkSize + "\t\t" + orgName + "\t\t" + eventTime + "\t\t" + eventStatus);
                }
            } // for eventRecord
            // all fetched records have been read in one pass
            break;
        } // events:
        logger.debug("TotalEvents = " + totalEvents + "     systemEvents = " + systemEvents + "     userEvents = " + userEvents);
        return vCloudCurrentEventSet;
    }

    /**
     * Same single pass as the event queries, keyed on occurrence date; each kept condition carries
     * the adapter instance's resource name, or an empty string when there is none.
     */
    public Set<VCloudCondition> queryConditions(long lastConditionTime) throws VCloudException, VCloudAdapterException {
        Set<VCloudCondition> vCloudCurrentConditionSet = new HashSet<VCloudCondition>();
        List<QueryResultConditionRecordType> conditionRecordResult = new ArrayList<QueryResultConditionRecordType>();
        ListIterator<VcdClient.QueryListPage<QueryResultConditionRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.CONDITION.value(), QueryResultConditionRecordType.class).execute();
        while (queryListPageIterator.hasNext()) {
            conditionRecordResult.addAll(queryListPageIterator.next().getPage());
        }
        int totalConditions = 0;

        List<QueryResultConditionRecordType> conditionRecordList = conditionRecordResult;
        logger.debug("conditionRecordList.size = " + conditionRecordList.size());

        conditions: while (conditionRecordResult.size() > 0) {
            for (QueryResultConditionRecordType conditionRecord : conditionRecordResult) {
                XMLGregorianCalendar timestamp = conditionRecord.getOccurenceDate();
                // adjust timestamp based on the timezone
                timestamp.normalize();
                GregorianCalendar gCal = timestamp.toGregorianCalendar();
                long condOccuranceTime = gCal.getTimeInMillis();
                if (condOccuranceTime <= lastConditionTime) {
                    logger.debug("Condition time " + condOccuranceTime + " is less that last condition time " + lastConditionTime);
                    break conditions;
                }
                totalConditions++;
                ResourceConfig rci = adapter.getAdapterInstResource();
                String vcloudid = "";
                if (rci != null) {
                    vcloudid = rci.getResourceName();
                }
                VCloudCondition vcc = new VCloudCondition(conditionRecord.getObject(), conditionRecord.getObjectType(), condOccuranceTime, conditionRecord.getDetails(), conditionRecord.getSummary(), conditionRecord.getSeverity(), vcloudid);
                vCloudCurrentConditionSet.add(vcc);
                logger.debug(vcc.toString());
            } // for conditionRecord
            // all fetched records have been read in one pass
            break;
        } // for conditions
        return vCloudCurrentConditionSet;
    }

    /**
     * Rebuilt from scratch on every call: admin credentials read events_white_list.txt and tenant
     * credentials read org_tenant_events_white_list.txt from the conf folder. A missing file
     * leaves the list empty, which processEvents treats as accepting every type.
     */
    public void populateEventsWhiteList(boolean tenantCredential) {
        whiteList.clear();
        String whitelistLoc = "";
        
        if (!tenantCredential)
            whitelistLoc = VCloudConstants.getConfFolderPath() + "events_white_list.txt";
        else
            whitelistLoc = VCloudConstants.getConfFolderPath() + "org_tenant_events_white_list.txt";
        
        File fin = new File(whitelistLoc);
        if (!fin.exists()) {
            logger.warn("No " + whitelistLoc + " file to process!  Will run without whitelist feature.");
            return;
        }

        // read event types from the white list.
        try {
            FileInputStream fis = new FileInputStream(fin);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String aLine = null;
            StringBuilder sb = new StringBuilder(2024);
            sb.append(" White List ");
            // Lines are trimmed before the # test, so indented comment lines are skipped too;
            // blank lines are kept as empty entries.
            while ((aLine = in.readLine()) != null) {
                // trim left and right spaces
                aLine = aLine.trim();
                // disregard lines that start with octothorp
                if (aLine.startsWith("#"))
                    continue;
                whiteList.add(aLine.toLowerCase(Locale.ENGLISH));
                sb.append(System.getProperty("line.separator")).append(aLine);
            }
            logger.info(sb.toString());
        } catch (FileNotFoundException e) {
            // Reached only if the file disappears between the exists check and opening it.
            throw new IllegalArgumentException("No " + whitelistLoc + " file to process!  Will run without whitelist feature.", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Error reading " + whitelistLoc, e);
        }
    }

    /**
     * Formats epoch milliseconds with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' using the
     * formatter's default time zone.
     */
    private static String getTimeInVcloudFormat(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        Date date = new Date(timestamp);
        return sdf.format(date);
    }
    
    private final Logger logger;
    private final VCloudAdapter adapter;
    /**
     * Lowercased event types from the white list file; an empty list means no filtering.
     */
    private final List<String> whiteList = new ArrayList<String>();
    /**
     * Events parked because their resource was new; this set and the condition, vApp and VM sets
     * persist across calls.
     */
    private final Set<VCloudEvent> vCloudLastCycleEventSet = new HashSet<VCloudEvent>();
    private final Set<VCloudCondition> vCloudLastCycleConditionSet = new HashSet<VCloudCondition>();
    private final Set<VCloudEvent> vappLastCycleEventSet = new HashSet<VCloudEvent>();
    private final Set<VCloudEvent> vmLastCycleEventSet = new HashSet<VCloudEvent>();
}
