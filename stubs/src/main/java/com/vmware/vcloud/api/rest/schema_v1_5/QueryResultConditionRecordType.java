/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

public class QueryResultConditionRecordType extends QueryResultRecordType {
    private String details, object, objectType, severity, summary;
    private XMLGregorianCalendar occurenceDate;

    public String getDetails() { return details; }
    public String getObject() { return object; }
    public String getObjectType() { return objectType; }
    public String getSeverity() { return severity; }
    public String getSummary() { return summary; }
    public XMLGregorianCalendar getOccurenceDate() { return occurenceDate; }
}
