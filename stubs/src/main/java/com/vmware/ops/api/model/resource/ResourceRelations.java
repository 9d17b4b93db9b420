/* Stand-in for the host platform's REST client (not served): a resource and the queried resources it is related to. */
package com.vmware.ops.api.model.resource;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.vmware.ops.api.model.common.PageInfo;

public class ResourceRelations {

    private final ResourceDto resource;
    private final Set<UUID> relatedResources;

    public ResourceRelations(ResourceDto resource, Set<UUID> relatedResources) {
        this.resource = resource;
        this.relatedResources = relatedResources;
    }

    public ResourceDto getResource() {
        return resource;
    }

    /** The ids, among those queried, that {@link #getResource()} is related to. */
    public Set<UUID> getRelatedResources() {
        return relatedResources;
    }

    /** One page of relations. */
    public static class ResourcesRelations {

        private final List<ResourceRelations> resourcesRelations;
        private final PageInfo pageInfo;

        public ResourcesRelations(List<ResourceRelations> resourcesRelations, PageInfo pageInfo) {
            this.resourcesRelations = resourcesRelations;
            this.pageInfo = pageInfo;
        }

        public List<ResourceRelations> getResourcesRelations() {
            return resourcesRelations;
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }
    }
}
