/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Unlike the library's generated class, this stub has no setters, so its fields can only be filled
 * reflectively.
 */
public class QueryResultAdminVMRecordType extends QueryResultRecordType {
    private String container, containerName, moref, status, vc, vdc, org, vmNameInVc, storageProfileName;
    private String vmSizingPolicyId;
    private Integer numberOfCpus, memoryMB;
    private boolean isVAppTemplate;

    public String getContainer() { return container; }
    public String getContainerName() { return containerName; }
    public String getMoref() { return moref; }
    public String getStatus() { return status; }
    public String getVc() { return vc; }
    public String getVdc() { return vdc; }
    public String getOrg() { return org; }
    public String getVmNameInVc() { return vmNameInVc; }
    public String getStorageProfileName() { return storageProfileName; }
    public String getVmSizingPolicyId() { return vmSizingPolicyId; }
    public Integer getNumberOfCpus() { return numberOfCpus; }
    public Integer getMemoryMB() { return memoryMB; }
    public boolean isIsVAppTemplate() { return isVAppTemplate; }
}
