/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import com.vmware.vcloud.rest.openapi.model.GatewayUsedIpAddresses;

/** Edge gateways under /cloudapi; used through {@code OpenApiClient.createProxy}. */
@Path("/1.0.0/edgeGateways")
public interface EdgeGatewayApi {

    @GET
    @Path("/{gatewayId}/usedIpAddresses")
    GatewayUsedIpAddresses getUsedIpAddresses(@QueryParam("page") int page, @QueryParam("pageSize") int pageSize,
            @PathParam("gatewayId") String gatewayId, @QueryParam("filter") String filter,
            @QueryParam("sortAsc") String sortAsc, @QueryParam("sortDesc") String sortDesc);
}
