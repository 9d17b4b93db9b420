/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminVAppRecordType extends QueryResultVAppRecordType {
    private Integer memoryAllocationMB, numberOfVMs;
    private Long storageKB;

    public Integer getMemoryAllocationMB() { return memoryAllocationMB; }
    public Integer getNumberOfVMs() { return numberOfVMs; }
    public Long getStorageKB() { return storageKB; }
}
