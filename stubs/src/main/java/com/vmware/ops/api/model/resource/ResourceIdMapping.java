/* Stand-in for the host platform's REST client (not served): a resource id and the host's internal (integer) id for it. */
package com.vmware.ops.api.model.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceIdMapping {

    private final UUID id;
    private final Integer internalId;

    public ResourceIdMapping(UUID id, Integer internalId) {
        this.id = id;
        this.internalId = internalId;
    }

    public UUID getId() {
        return id;
    }

    public Integer getInternalId() {
        return internalId;
    }

    /** A list of mappings: asked with ids only, answered with both ids. */
    public static class ResourceIdMappings {

        private final List<ResourceIdMapping> resourceIdMappings = new ArrayList<>();

        public void addResourceIdMapping(ResourceIdMapping mapping) {
            resourceIdMappings.add(mapping);
        }

        public List<ResourceIdMapping> getResourceIdMappings() {
            return resourceIdMappings;
        }
    }
}
