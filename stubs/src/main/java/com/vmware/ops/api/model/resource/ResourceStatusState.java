/* Stand-in for the host platform's REST client (not served): state and collection status of a resource under one adapter instance. */
package com.vmware.ops.api.model.resource;

import java.util.UUID;

public class ResourceStatusState {

    private final UUID adapterInstanceId;
    private final ResourceState resourceState;
    private final ResourceDataCollectionStatus resourceStatus;

    public ResourceStatusState(UUID adapterInstanceId, ResourceState resourceState,
            ResourceDataCollectionStatus resourceStatus) {
        this.adapterInstanceId = adapterInstanceId;
        this.resourceState = resourceState;
        this.resourceStatus = resourceStatus;
    }

    public UUID getAdapterInstanceId() {
        return adapterInstanceId;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public ResourceDataCollectionStatus getResourceStatus() {
        return resourceStatus;
    }
}
