/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultCatalogRecordType extends QueryResultRecordType {
    private String orgName, ownerName;
    private Integer numberOfMedia, numberOfTemplates;

    public String getOrgName() { return orgName; }
    public String getOwnerName() { return ownerName; }
    public Integer getNumberOfMedia() { return numberOfMedia; }
    public Integer getNumberOfTemplates() { return numberOfTemplates; }
}
