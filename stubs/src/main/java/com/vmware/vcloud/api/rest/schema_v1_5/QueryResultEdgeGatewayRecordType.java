/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultEdgeGatewayRecordType extends QueryResultRecordType {
    private String gatewayStatus, haStatus, vdc, vdcGroupId;
    private int numberOfExtNetworks, numberOfOrgNetworks;

    public String getGatewayStatus() { return gatewayStatus; }
    public String getHaStatus() { return haStatus; }
    public String getVdc() { return vdc; }
    public String getVdcGroupId() { return vdcGroupId; }
    public int getNumberOfExtNetworks() { return numberOfExtNetworks; }
    public int getNumberOfOrgNetworks() { return numberOfOrgNetworks; }
}
