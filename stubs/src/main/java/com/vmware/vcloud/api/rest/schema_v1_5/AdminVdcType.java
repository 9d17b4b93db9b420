/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class AdminVdcType {
    private int networkQuota, vmQuota;
    private long vcpuInMhz;

    public int getNetworkQuota() { return networkQuota; }
    public int getVmQuota() { return vmQuota; }
    public long getVCpuInMhz() { return vcpuInMhz; }
}
