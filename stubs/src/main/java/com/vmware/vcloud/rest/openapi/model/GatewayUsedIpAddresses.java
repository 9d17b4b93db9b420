/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import java.util.List;

public class GatewayUsedIpAddresses {
    private Integer resultTotal;
    private List<GatewayUsedIpAddress> values;

    public Integer getResultTotal() { return resultTotal; }
    public List<GatewayUsedIpAddress> getValues() { return values; }
}
