/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.config;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A resource as the host knows it: its id, its key (name, kinds, identifiers), its credential and the
 * property values last reported for it.
 */
public class ResourceConfig {
    private int resourceId;
    private final ResourceKey resourceKey;
    private CredentialConfig resourceCredential;
    private final Map<MetricKey, MetricData> propertyData = new ConcurrentHashMap<>();

    public ResourceConfig(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    public ResourceConfig(int resourceId, ResourceKey resourceKey, CredentialConfig resourceCredential) {
        this(resourceKey);
        this.resourceId = resourceId;
        this.resourceCredential = resourceCredential;
    }

    public int getResourceId() {
        return resourceId;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public String getResourceName() {
        return resourceKey.getResourceName();
    }

    public CredentialConfig getResourceCredential() {
        return resourceCredential;
    }

    /** The property values the host holds for this resource, by key. */
    public Map<MetricKey, MetricData> getPropertyData() {
        return propertyData;
    }

    @Override
    public String toString() {
        return "ResourceConfig[" + resourceId + ": " + resourceKey + "]";
    }
}
