/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminDiskRecordType extends QueryResultRecordType {
    private String vdc, storageProfileName;
    private Long sizeMb, sizeB;
    private Integer attachedVmCount;

    public String getVdc() { return vdc; }
    public String getStorageProfileName() { return storageProfileName; }
    public Long getSizeMb() { return sizeMb; }
    public Long getSizeB() { return sizeB; }
    public Integer getAttachedVmCount() { return attachedVmCount; }
}
