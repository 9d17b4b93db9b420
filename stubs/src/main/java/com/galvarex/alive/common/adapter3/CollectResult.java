/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.DiscoveryResult.StateChangeEnum;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceKindDescribe;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an adapter hands back in one collect cycle. Filled through AdapterBase (addMetricData, addEvent,
 * setResourceStatus, changeResourceState) and directly (addNewResource, addRelationships, addResourceKind,
 * getDiscoveryResult(true)). Thread-safe: the adapter's collectors fill it from several threads.
 */
public class CollectResult {

    /** A resource kind the adapter added at run time. */
    public record AddedResourceKind(ResourceKindDescribe describe) {
    }

    /** The statuses reported this cycle, by resource id. */
    public static class AdapterStatus {
        private final Map<Integer, ResourceStatus> statuses = new LinkedHashMap<>();

        /** The status reported for the resource, or an empty one (not down) if none was. */
        public synchronized ResourceStatus getResourceStatus(int resourceId) {
            ResourceStatus status = statuses.get(resourceId);
            return status != null ? status : new ResourceStatus(null);
        }

        synchronized ResourceStatus statusOf(ResourceConfig resource) {
            return statuses.computeIfAbsent(resource.getResourceId(),
                    id -> new ResourceStatus(resource.getResourceKey()));
        }

        public synchronized Map<Integer, ResourceStatus> getResourceStatuses() {
            return new LinkedHashMap<>(statuses);
        }
    }

    private final Map<ResourceConfig, MetricData.MetricDataList> data = new LinkedHashMap<>();
    private final Map<ResourceConfig, List<ExternalEvent>> events = new LinkedHashMap<>();
    private final List<Relationships> relationships = new ArrayList<>();
    private final Set<ResourceKey> newResources = new LinkedHashSet<>();
    private final Map<ResourceConfig, StateChangeEnum> stateChanges = new LinkedHashMap<>();
    private final List<AddedResourceKind> resourceKinds = new ArrayList<>();
    private final AdapterStatus adapterStatus = new AdapterStatus();
    private final ResourceConfig adapterInstResource;
    private DiscoveryResult discoveryResult;

    public CollectResult(ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
    }

    public synchronized void addNewResource(ResourceKey resourceKey) {
        newResources.add(resourceKey);
    }

    public synchronized void addRelationships(Relationships rels) {
        relationships.add(rels);
    }

    public synchronized void addResourceKind(String adapterKind, ResourceKindDescribe describe,
            MultiLanguageDescriptionsDescribe names) {
        resourceKinds.add(new AddedResourceKind(describe));
    }

    public AdapterStatus getAdapterStatus() {
        return adapterStatus;
    }

    /** The discovery result of this cycle, or null; with create, made on first use. */
    public synchronized DiscoveryResult getDiscoveryResult(boolean create) {
        if (discoveryResult == null && create) {
            discoveryResult = new DiscoveryResult(adapterInstResource);
        }
        return discoveryResult;
    }

    synchronized void addData(ResourceConfig resource, MetricData md) {
        data.computeIfAbsent(resource, r -> new MetricData.MetricDataList()).add(md);
    }

    synchronized void addEvent(ResourceConfig resource, ExternalEvent event) {
        events.computeIfAbsent(resource, r -> new ArrayList<>()).add(event);
    }

    synchronized void changeState(ResourceConfig resource, StateChangeEnum state) {
        stateChanges.put(resource, state);
    }

    // Read side, for the host.

    /** All data (metrics and properties) added, by resource, in the order added. */
    public synchronized Map<ResourceConfig, MetricData.MetricDataList> getResourceData() {
        return new LinkedHashMap<>(data);
    }

    public synchronized Map<ResourceConfig, List<ExternalEvent>> getEvents() {
        return new LinkedHashMap<>(events);
    }

    public synchronized List<Relationships> getRelationships() {
        return new ArrayList<>(relationships);
    }

    /** Keys of resources the adapter found that the host does not have yet. */
    public synchronized Set<ResourceKey> getNewResources() {
        return new LinkedHashSet<>(newResources);
    }

    public synchronized Map<ResourceConfig, StateChangeEnum> getStateChanges() {
        return new LinkedHashMap<>(stateChanges);
    }

    public synchronized List<AddedResourceKind> getResourceKinds() {
        return new ArrayList<>(resourceKinds);
    }
}
