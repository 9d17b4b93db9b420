/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultVAppRecordType extends QueryResultRecordType {
    private String vdc, vdcName, org, status, ownerName;
    private Boolean isDeployed, isExpired, isEnabled, isBusy;

    public String getVdc() { return vdc; }
    public String getVdcName() { return vdcName; }
    public String getOrg() { return org; }
    public String getStatus() { return status; }
    public String getOwnerName() { return ownerName; }
    public Boolean isIsDeployed() { return isDeployed; }
    public Boolean isIsExpired() { return isExpired; }
    public Boolean isIsEnabled() { return isEnabled; }
    public Boolean isIsBusy() { return isBusy; }
}
