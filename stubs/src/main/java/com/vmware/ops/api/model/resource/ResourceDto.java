/* Stand-in for the host platform's REST client (not served): a resource known to the host. */
package com.vmware.ops.api.model.resource;

import java.util.List;
import java.util.UUID;

import com.vmware.ops.api.model.common.PageInfo;

public class ResourceDto {

    private final UUID identifier;
    private final ResourceKey resourceKey;
    private final UUID credentialInstanceId;
    private final List<ResourceStatusState> resourceStatusStates;

    public ResourceDto(UUID identifier, ResourceKey resourceKey, UUID credentialInstanceId,
            List<ResourceStatusState> resourceStatusStates) {
        this.identifier = identifier;
        this.resourceKey = resourceKey;
        this.credentialInstanceId = credentialInstanceId;
        this.resourceStatusStates = List.copyOf(resourceStatusStates);
    }

    public UUID getIdentifier() {
        return identifier;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    /** Null when the resource has no credential. */
    public UUID getCredentialInstanceId() {
        return credentialInstanceId;
    }

    public List<ResourceStatusState> getResourceStatusStates() {
        return resourceStatusStates;
    }

    @Override
    public String toString() {
        return identifier + " " + resourceKey;
    }

    /** One page of resources. */
    public static class ResourceDtoList {

        private final List<ResourceDto> resourceList;
        private final PageInfo pageInfo;

        public ResourceDtoList(List<ResourceDto> resourceList, PageInfo pageInfo) {
            this.resourceList = resourceList;
            this.pageInfo = pageInfo;
        }

        public List<ResourceDto> getResourceList() {
            return resourceList;
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }
    }
}
