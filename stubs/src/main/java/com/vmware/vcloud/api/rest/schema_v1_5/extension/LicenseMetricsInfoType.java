/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class LicenseMetricsInfoType {
    private Long availablePhysicalMemory, physicalMemoryUsed, runningVMs, vcpu, vram;
    private Integer physicalSocketCount;

    public Long getAvailablePhysicalMemory() { return availablePhysicalMemory; }
    public Long getPhysicalMemoryUsed() { return physicalMemoryUsed; }
    public Long getRunningVMs() { return runningVMs; }
    public Long getVCPU() { return vcpu; }
    public Long getVRAM() { return vram; }
    public Integer getPhysicalSocketCount() { return physicalSocketCount; }
}
