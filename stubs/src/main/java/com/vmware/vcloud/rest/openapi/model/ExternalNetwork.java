/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalNetwork {
    private String id, name;
    private EntityReference dedicatedEdgeGateway;
    private NetworkStatus status;
    private Double totalIpCount, usedIpCount;

    public String getId() { return id; }
    public String getName() { return name; }
    public EntityReference getDedicatedEdgeGateway() { return dedicatedEdgeGateway; }
    public NetworkStatus getStatus() { return status; }
    public Double getTotalIpCount() { return totalIpCount; }
    public Double getUsedIpCount() { return usedIpCount; }
}
