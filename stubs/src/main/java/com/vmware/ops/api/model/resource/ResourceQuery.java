/* Stand-in for the host platform's REST client (not served): a resource lookup filter. Each criterion that is set (non-null, non-empty) must hold; within
   one criterion any listed value may match. Names, kinds and ids are matched exactly. */
package com.vmware.ops.api.model.resource;

import java.util.Arrays;
import java.util.UUID;

public class ResourceQuery {

    private UUID[] adapterInstanceId;
    private String[] adapterKind;
    private String[] resourceKind;
    private String[] name;
    private UUID[] resourceId;

    public void setAdapterInstanceId(UUID[] adapterInstanceId) {
        this.adapterInstanceId = adapterInstanceId;
    }

    public void setAdapterKind(String[] adapterKind) {
        this.adapterKind = adapterKind;
    }

    public void setResourceKind(String[] resourceKind) {
        this.resourceKind = resourceKind;
    }

    public void setName(String[] name) {
        this.name = name;
    }

    public void setResourceId(UUID[] resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in: whether a resource reported by the given adapter instance passes this filter. */
    public boolean matches(ResourceDto resource, UUID reportingAdapterInstanceId) {
        ResourceKey key = resource.getResourceKey();
        return anyOf(adapterInstanceId, reportingAdapterInstanceId) && anyOf(adapterKind, key.getAdapterKindKey())
                && anyOf(resourceKind, key.getResourceKindKey()) && anyOf(name, key.getName())
                && anyOf(resourceId, resource.getIdentifier());
    }

    private static boolean anyOf(Object[] wanted, Object value) {
        return wanted == null || wanted.length == 0 || Arrays.asList(wanted).contains(value);
    }
}
