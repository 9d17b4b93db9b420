/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Unlike the library class, which has a setter for every attribute, this stub has only getters, so
 * each field stays null unless assigned reflectively.
 */
public class QueryResultVMWProviderVdcRecordType extends QueryResultRecordType {
    private String status;
    private Integer numberOfStorageProfiles, numberOfVdcs, numberOfDatastores, numberOfResourcePools;
    private Long cpuAllocationMhz, cpuLimitMhz, cpuUsedMhz, memoryAllocationMB, memoryLimitMB, memoryUsedMB;
    private Long storageAllocationMB, storageLimitMB, storageUsedMB, vcpuRatingMhz;
    private Boolean isEnabled;

    public String getStatus() { return status; }
    public Integer getNumberOfStorageProfiles() { return numberOfStorageProfiles; }
    public Integer getNumberOfVdcs() { return numberOfVdcs; }
    public Integer getNumberOfDatastores() { return numberOfDatastores; }
    public Integer getNumberOfResourcePools() { return numberOfResourcePools; }
    public Long getCpuAllocationMhz() { return cpuAllocationMhz; }
    public Long getCpuLimitMhz() { return cpuLimitMhz; }
    public Long getCpuUsedMhz() { return cpuUsedMhz; }
    public Long getMemoryAllocationMB() { return memoryAllocationMB; }
    public Long getMemoryLimitMB() { return memoryLimitMB; }
    public Long getMemoryUsedMB() { return memoryUsedMB; }
    public Long getStorageAllocationMB() { return storageAllocationMB; }
    public Long getStorageLimitMB() { return storageLimitMB; }
    public Long getStorageUsedMB() { return storageUsedMB; }
    public Long getVcpuRatingMhz() { return vcpuRatingMhz; }
    public Boolean isIsEnabled() { return isEnabled; }
}
