/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultVAppTemplateRecordType extends QueryResultRecordType {
    private String vdc, vdcName, catalogName, org, ownerName, storageProfileName;

    public String getVdc() { return vdc; }
    public String getVdcName() { return vdcName; }
    public String getCatalogName() { return catalogName; }
    public String getOrg() { return org; }
    public String getOwnerName() { return ownerName; }
    public String getStorageProfileName() { return storageProfileName; }
}
