/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultVirtualCenterRecordType extends QueryResultRecordType {
    private String listenerState, status, url, uuid;
    private Boolean isBusy, isEnabled, isSupported;

    public String getListenerState() { return listenerState; }
    public String getStatus() { return status; }
    public String getUrl() { return url; }
    public String getUuid() { return uuid; }
    public Boolean isIsBusy() { return isBusy; }
    public Boolean isIsEnabled() { return isEnabled; }
    public Boolean isIsSupported() { return isSupported; }
}
