/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.AdapterConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the host holds for an adapter instance: its config and the monitored and stopped resources. */
public class AdapterCache {
    private AdapterConfig adapterConfig;
    private volatile Map<ResourceKey, ResourceConfig> monitoring = Map.of();
    private volatile Map<ResourceKey, ResourceConfig> stopped = Map.of();

    public AdapterConfig getAdapterConfig() {
        return adapterConfig;
    }

    void setAdapterConfig(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public Collection<ResourceConfig> getMonitoringResources() {
        return List.copyOf(monitoring.values());
    }

    public Collection<ResourceConfig> getStoppedResources() {
        return List.copyOf(stopped.values());
    }

    void setResources(Collection<ResourceConfig> monitoringResources, Collection<ResourceConfig> stoppedResources) {
        monitoring = index(monitoringResources);
        stopped = index(stoppedResources);
    }

    private static Map<ResourceKey, ResourceConfig> index(Collection<ResourceConfig> resources) {
        Map<ResourceKey, ResourceConfig> byKey = new LinkedHashMap<>();
        for (ResourceConfig resource : resources) {
            byKey.put(resource.getResourceKey(), resource);
        }
        return byKey;
    }

    static ResourceConfig find(Collection<ResourceConfig> resources, ResourceKey key) {
        for (ResourceConfig resource : resources) {
            if (resource.getResourceKey().equals(key)) {
                return resource;
            }
        }
        return null;
    }

    /** The monitored resource with this key, or null. */
    public ResourceConfig findMonitored(ResourceKey key) {
        return monitoring.get(key);
    }

    /** The stopped resource with this key, or null. */
    public ResourceConfig findStopped(ResourceKey key) {
        return stopped.get(key);
    }
}
