/* Stand-in for the host platform's REST client (not served): internal resource API (resource id to internal id). */
package com.vmware.ops.api.internalclient.controllers;

import java.util.ArrayList;
import java.util.List;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.HostRegistry;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceIdMapping;

public class ResourceClient {

    private final Client client;

    public ResourceClient(Client client) {
        this.client = client;
    }

    /**
     * Fills in the internal ids of the asked resource ids (one page of the asked list, in its order);
     * unknown ids are left out.
     */
    public ResourceIdMapping.ResourceIdMappings queryIds(ResourceIdMapping.ResourceIdMappings asked,
            PageInfo pageInfo) {
        client.checkSession();
        List<ResourceIdMapping> page = HostRegistry.page(new ArrayList<>(asked.getResourceIdMappings()), pageInfo);
        ResourceIdMapping.ResourceIdMappings answer = new ResourceIdMapping.ResourceIdMappings();
        for (ResourceIdMapping mapping : page) {
            HostRegistry.Resource r = HostRegistry.find(mapping.getId());
            if (r != null) {
                answer.addResourceIdMapping(new ResourceIdMapping(r.dto.getIdentifier(), r.internalId));
            }
        }
        return answer;
    }
}
