/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VdcType {
    private String allocationModel;
    private ComputeCapacityType computeCapacity;
    private int networkQuota, usedNetworkCount, vmQuota;

    public String getAllocationModel() { return allocationModel; }
    public ComputeCapacityType getComputeCapacity() { return computeCapacity; }
    public int getNetworkQuota() { return networkQuota; }
    public int getUsedNetworkCount() { return usedNetworkCount; }
    public int getVmQuota() { return vmQuota; }
}
