/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GatewayConfigurationType {
    private String gatewayBackingConfig;
    private GatewayInterfacesType gatewayInterfaces;
    private boolean advancedNetworkingEnabled;
    private Boolean backwardCompatibilityMode, haEnabled;

    public String getGatewayBackingConfig() { return gatewayBackingConfig; }
    public GatewayInterfacesType getGatewayInterfaces() { return gatewayInterfaces; }
    public boolean isAdvancedNetworkingEnabled() { return advancedNetworkingEnabled; }
    public Boolean isBackwardCompatibilityMode() { return backwardCompatibilityMode; }
    public Boolean isHaEnabled() { return haEnabled; }
}
