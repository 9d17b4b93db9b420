/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VdcNetwork {
    private String id, name;
    private EntityReference orgVdc, parentNetworkId;
    private Connection connection;
    private NetworkType networkType;
    private NetworkStatus status;
    private Integer totalIpCount, usedIpCount;

    public String getId() { return id; }
    public String getName() { return name; }
    public EntityReference getOrgVdc() { return orgVdc; }
    public EntityReference getParentNetworkId() { return parentNetworkId; }
    public Connection getConnection() { return connection; }
    public NetworkType getNetworkType() { return networkType; }
    public NetworkStatus getStatus() { return status; }
    public Integer getTotalIpCount() { return totalIpCount; }
    public Integer getUsedIpCount() { return usedIpCount; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Connection {
        private EntityReference routerRef;

        public EntityReference getRouterRef() { return routerRef; }
    }

    public enum NetworkType { NAT_ROUTED, ISOLATED, DIRECT, OPAQUE }
}
