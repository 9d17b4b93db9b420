/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the library class, this stub has only getters and no setters for the scalar attributes.
 */
public class QueryResultEventRecordType extends QueryResultRecordType {
    private String entity, entityName, entityType, eventType, orgName;
    private Integer eventStatus;
    private XMLGregorianCalendar timeStamp;
    private List<LinkType> link = new ArrayList<>();

    public String getEntity() { return entity; }
    public String getEntityName() { return entityName; }
    public String getEntityType() { return entityType; }
    public String getEventType() { return eventType; }
    public String getOrgName() { return orgName; }
    public Integer getEventStatus() { return eventStatus; }
    public XMLGregorianCalendar getTimeStamp() { return timeStamp; }
    public List<LinkType> getLink() { return link; }
}
