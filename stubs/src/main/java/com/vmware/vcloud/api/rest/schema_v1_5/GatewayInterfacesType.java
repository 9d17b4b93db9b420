/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class GatewayInterfacesType {
    private List<GatewayInterfaceType> gatewayInterface = new ArrayList<>();

    public List<GatewayInterfaceType> getGatewayInterface() { return gatewayInterface; }
}
