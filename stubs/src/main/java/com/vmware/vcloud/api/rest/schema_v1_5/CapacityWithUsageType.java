/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class CapacityWithUsageType {
    private Double allocated, reserved, used;
    private double limit;
    private Long overhead;

    public Double getAllocated() { return allocated; }
    public Double getReserved() { return reserved; }
    public Double getUsed() { return used; }
    public double getLimit() { return limit; }
    public Long getOverhead() { return overhead; }
}
