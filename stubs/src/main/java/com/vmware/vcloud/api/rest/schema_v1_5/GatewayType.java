/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayType {
    private String name;
    private GatewayConfigurationType configuration;
    private GatewayBackingRefType gatewayBackingRef;

    public String getName() { return name; }
    public GatewayConfigurationType getConfiguration() { return configuration; }
    public GatewayBackingRefType getGatewayBackingRef() { return gatewayBackingRef; }
}
