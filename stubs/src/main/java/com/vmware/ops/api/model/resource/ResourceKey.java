/* Stand-in for the host platform's REST client (not served): the key of a resource known to the host. */
package com.vmware.ops.api.model.resource;

import java.util.List;

public class ResourceKey {

    private final String name;
    private final String adapterKindKey;
    private final String resourceKindKey;
    private final List<ResourceIdentifier> resourceIdentifiers;

    public ResourceKey(String name, String adapterKindKey, String resourceKindKey,
            List<ResourceIdentifier> resourceIdentifiers) {
        this.name = name;
        this.adapterKindKey = adapterKindKey;
        this.resourceKindKey = resourceKindKey;
        this.resourceIdentifiers = List.copyOf(resourceIdentifiers);
    }

    public String getName() {
        return name;
    }

    public String getAdapterKindKey() {
        return adapterKindKey;
    }

    public String getResourceKindKey() {
        return resourceKindKey;
    }

    public List<ResourceIdentifier> getResourceIdentifiers() {
        return resourceIdentifiers;
    }

    @Override
    public String toString() {
        return adapterKindKey + "/" + resourceKindKey + "/" + name + resourceIdentifiers;
    }
}
