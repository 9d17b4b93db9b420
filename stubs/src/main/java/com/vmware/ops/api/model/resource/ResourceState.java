/* Stand-in for the host platform's REST client (not served): the state of a resource under an adapter instance (e.g. STARTED), as the host registry names it. */
package com.vmware.ops.api.model.resource;

public final class ResourceState {

    private final String name;

    public ResourceState(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
