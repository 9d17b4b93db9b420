/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * This stub has getters only, while the library's generated class also has setters.
 */
public class QueryResultOrgRecordType extends QueryResultRecordType {
    private Integer deployedVMQuota, storedVMQuota, numberOfDisks, numberOfVApps, numberOfGroups, numberOfCatalogs;
    private Integer numberOfVdcs;
    private Boolean isEnabled;

    public Integer getDeployedVMQuota() { return deployedVMQuota; }
    public Integer getStoredVMQuota() { return storedVMQuota; }
    public Integer getNumberOfDisks() { return numberOfDisks; }
    public Integer getNumberOfVApps() { return numberOfVApps; }
    public Integer getNumberOfGroups() { return numberOfGroups; }
    public Integer getNumberOfCatalogs() { return numberOfCatalogs; }
    public Integer getNumberOfVdcs() { return numberOfVdcs; }
    public Boolean isIsEnabled() { return isEnabled; }
}
