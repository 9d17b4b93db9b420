/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultProviderVdcStorageProfileRecordType extends QueryResultRecordType {
    private String providerVdc;
    private Long storageTotalMB, storageUsedMB, storageProvisionedMB, storageRequestedMB;
    private Boolean isEnabled;

    public String getProviderVdc() { return providerVdc; }
    public Long getStorageTotalMB() { return storageTotalMB; }
    public Long getStorageUsedMB() { return storageUsedMB; }
    public Long getStorageProvisionedMB() { return storageProvisionedMB; }
    public Long getStorageRequestedMB() { return storageRequestedMB; }
    public Boolean isIsEnabled() { return isEnabled; }
}
