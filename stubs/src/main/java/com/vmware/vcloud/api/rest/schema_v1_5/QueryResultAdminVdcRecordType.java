/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Unlike the library's generated class, which pairs every getter with a setter, this stub has only
 * getters. Nothing here assigns its fields, so unless they are filled reflectively the boxed ones
 * read null and the primitives zero or false.
 */
public class QueryResultAdminVdcRecordType extends QueryResultRecordType {
    private String org, orgName, providerVdc, providerVdcName, status;
    private Integer allocationModel, numberOfStorageProfiles, numberOfDisks, numberOfMedia, numberOfVApps;
    private Integer numberOfVAppTemplates;
    private Long cpuAllocationMhz, cpuLimitMhz, cpuUsedMhz, memoryAllocationMB, memoryLimitMB, memoryUsedMB;
    private Long storageAllocationMB, storageLimitMB, storageUsedMB;
    private int usedNetworksInVdc;
    private boolean isFastProvisioned, isThinProvisioned;
    private Boolean isEnabled;

    public String getOrg() { return org; }
    public String getOrgName() { return orgName; }
    public String getProviderVdc() { return providerVdc; }
    public String getProviderVdcName() { return providerVdcName; }
    public String getStatus() { return status; }
    public Integer getAllocationModel() { return allocationModel; }
    public Integer getNumberOfStorageProfiles() { return numberOfStorageProfiles; }
    public Integer getNumberOfDisks() { return numberOfDisks; }
    public Integer getNumberOfMedia() { return numberOfMedia; }
    public Integer getNumberOfVApps() { return numberOfVApps; }
    public Integer getNumberOfVAppTemplates() { return numberOfVAppTemplates; }
    public Long getCpuAllocationMhz() { return cpuAllocationMhz; }
    public Long getCpuLimitMhz() { return cpuLimitMhz; }
    public Long getCpuUsedMhz() { return cpuUsedMhz; }
    public Long getMemoryAllocationMB() { return memoryAllocationMB; }
    public Long getMemoryLimitMB() { return memoryLimitMB; }
    public Long getMemoryUsedMB() { return memoryUsedMB; }
    public Long getStorageAllocationMB() { return storageAllocationMB; }
    public Long getStorageLimitMB() { return storageLimitMB; }
    public Long getStorageUsedMB() { return storageUsedMB; }
    public int getUsedNetworksInVdc() { return usedNetworksInVdc; }
    public boolean isIsFastProvisioned() { return isFastProvisioned; }
    public boolean isIsThinProvisioned() { return isThinProvisioned; }
    public Boolean isIsEnabled() { return isEnabled; }
}
