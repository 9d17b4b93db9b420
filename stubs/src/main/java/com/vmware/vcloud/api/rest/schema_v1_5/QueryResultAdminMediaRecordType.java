/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminMediaRecordType extends QueryResultRecordType {
    private String catalog, catalogName, vdc, vdcName, org, ownerName, storageProfileName;
    private Long storageB;

    public String getCatalog() { return catalog; }
    public String getCatalogName() { return catalogName; }
    public String getVdc() { return vdc; }
    public String getVdcName() { return vdcName; }
    public String getOrg() { return org; }
    public String getOwnerName() { return ownerName; }
    public String getStorageProfileName() { return storageProfileName; }
    public Long getStorageB() { return storageB; }
}
