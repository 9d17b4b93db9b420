/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * The library class has a setter for each attribute, but this stub has getters only.
 */
public class QueryResultOrgVdcStorageProfileRecordType extends QueryResultRecordType {
    private String vdc, vdcName, org;
    private Long storageLimitMB, storageUsedMB, iopsAllocated, iopsLimit;
    private Boolean isEnabled, isDefaultStorageProfile;

    public String getVdc() { return vdc; }
    public String getVdcName() { return vdcName; }
    public String getOrg() { return org; }
    public Long getStorageLimitMB() { return storageLimitMB; }
    public Long getStorageUsedMB() { return storageUsedMB; }
    public Long getIopsAllocated() { return iopsAllocated; }
    public Long getIopsLimit() { return iopsLimit; }
    public Boolean isIsEnabled() { return isEnabled; }
    public Boolean isIsDefaultStorageProfile() { return isDefaultStorageProfile; }
}
