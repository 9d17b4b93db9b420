/*
 * Abstract base for collected endpoints: it holds an identifier, a data-collection status and a
 * resource state, each with a plain getter and setter, while each subclass reports which kind it
 * is through getType.
 */
package com.galvarex.adapter3.vcloud.model.nsx.endpoint;

import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceState;

import java.util.UUID;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public abstract class Endpoint {

    private UUID identifier;

    private ResourceDataCollectionStatus status;

    private ResourceState state;

    /**
     * Each concrete subclass returns a fixed constant, as NSXEndPoint returns NSX.
     */
    public abstract EndpointType getType();

    public ResourceDataCollectionStatus getStatus() {
        return status;
    }

    public void setStatus(final ResourceDataCollectionStatus resourceDataCollectionStatus) {
        status = resourceDataCollectionStatus;
    }

    public ResourceState getState() {
        return state;
    }

    public void setState(final ResourceState resourceStatusState) {
        state = resourceStatusState;
    }

    @Override
    public String toString() {
        // Reflection walks the runtime class, so fields declared in subclasses are printed too
        // unless the subclass overrides this method.
        return ReflectionToStringBuilder.toString(this);
    }

    public UUID getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final UUID identifier) {
        this.identifier = identifier;
    }
}
