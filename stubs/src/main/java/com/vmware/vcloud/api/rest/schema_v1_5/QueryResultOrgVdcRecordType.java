/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Unlike the library's class, this stub offers no setters, so these fields keep their defaults
 * unless set reflectively.
 */
public class QueryResultOrgVdcRecordType extends QueryResultRecordType {
    private String orgName, status;
    private Integer numberOfStorageProfiles, numberOfDisks, numberOfMedia, numberOfVApps, numberOfVAppTemplates;
    private Long storageAllocationMB, storageLimitMB, storageUsedMB;
    private Boolean isEnabled;

    public String getOrgName() { return orgName; }
    public String getStatus() { return status; }
    public Integer getNumberOfStorageProfiles() { return numberOfStorageProfiles; }
    public Integer getNumberOfDisks() { return numberOfDisks; }
    public Integer getNumberOfMedia() { return numberOfMedia; }
    public Integer getNumberOfVApps() { return numberOfVApps; }
    public Integer getNumberOfVAppTemplates() { return numberOfVAppTemplates; }
    public Long getStorageAllocationMB() { return storageAllocationMB; }
    public Long getStorageLimitMB() { return storageLimitMB; }
    public Long getStorageUsedMB() { return storageUsedMB; }
    public Boolean isIsEnabled() { return isEnabled; }
}
