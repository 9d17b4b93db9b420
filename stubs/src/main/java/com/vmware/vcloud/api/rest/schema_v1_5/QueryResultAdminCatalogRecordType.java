/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminCatalogRecordType extends QueryResultRecordType {
    private String org, orgName, ownerName;
    private Integer numberOfMedia, numberOfTemplates;

    public String getOrg() { return org; }
    public String getOrgName() { return orgName; }
    public String getOwnerName() { return ownerName; }
    public Integer getNumberOfMedia() { return numberOfMedia; }
    public Integer getNumberOfTemplates() { return numberOfTemplates; }
}
