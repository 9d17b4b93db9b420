/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import com.vmware.vcloud.rest.openapi.model.EntityReference;
import com.vmware.vcloud.rest.openapi.model.VdcComputePolicies;

/** VDC compute (sizing) policies under /cloudapi; used through {@code OpenApiClient.createProxy}. */
@Path("/1.0.0/vdcComputePolicies")
public interface VdcComputePoliciesApi {

    @GET
    @Path("")
    VdcComputePolicies queryVdcComputePolicies(@QueryParam("page") int page, @QueryParam("pageSize") int pageSize,
            @QueryParam("filter") String filter, @QueryParam("sortAsc") String sortAsc,
            @QueryParam("sortDesc") String sortDesc);

    /** The VDCs the policy is assigned to. */
    @GET
    @Path("/{vdcComputePolicyId}/vdcs")
    List<EntityReference> getVdcComputePolicyVdcs(@PathParam("vdcComputePolicyId") String vdcComputePolicyId);
}
