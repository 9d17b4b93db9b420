/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayInterfaceType {
    private String interfaceType;
    private ReferenceType network;
    private Double inRateLimit, outRateLimit;
    private Boolean applyRateLimit, useForDefaultRoute;

    public String getInterfaceType() { return interfaceType; }
    public ReferenceType getNetwork() { return network; }
    public Double getInRateLimit() { return inRateLimit; }
    public Double getOutRateLimit() { return outRateLimit; }
    public Boolean isApplyRateLimit() { return applyRateLimit; }
    public Boolean isUseForDefaultRoute() { return useForDefaultRoute; }
}
