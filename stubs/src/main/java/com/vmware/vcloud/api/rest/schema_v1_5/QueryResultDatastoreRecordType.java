/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Unlike the library's generated class, this stub has no setters, so its fields are set only
 * reflectively.
 */
public class QueryResultDatastoreRecordType extends QueryResultRecordType {
    private String datastoreType, moref, vc;
    private Integer numberOfProviderVdcs;
    private Double provisionedStorageMB, requestedStorageMB, storageMB, storageUsedMB;
    private Boolean isEnabled;

    public String getDatastoreType() { return datastoreType; }
    public String getMoref() { return moref; }
    public String getVc() { return vc; }
    public Integer getNumberOfProviderVdcs() { return numberOfProviderVdcs; }
    public Double getProvisionedStorageMB() { return provisionedStorageMB; }
    public Double getRequestedStorageMB() { return requestedStorageMB; }
    public Double getStorageMB() { return storageMB; }
    public Double getStorageUsedMB() { return storageUsedMB; }
    public Boolean isIsEnabled() { return isEnabled; }
}
