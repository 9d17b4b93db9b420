/* Stand-in for the host platform's REST client (not served): the data collection status of a resource under an adapter instance (e.g. DATA_RECEIVING),
   as the host registry names it. */
package com.vmware.ops.api.model.resource;

public final class ResourceDataCollectionStatus {

    private final String name;

    public ResourceDataCollectionStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
