/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import com.vmware.vcloud.rest.openapi.model.VdcGroup;

/** VDC groups under /cloudapi; used through {@code OpenApiClient.createProxy}. */
@Path("/1.0.0/vdcGroups")
public interface VdcGroupApi {

    @GET
    @Path("/{vdcGroupId}")
    VdcGroup getVdcGroup(@PathParam("vdcGroupId") String vdcGroupId);
}
