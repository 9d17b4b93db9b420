/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.ResourceConfig;

import java.util.ArrayList;
import java.util.List;

/** Resources and relationships an adapter found, for the host to add. */
public class DiscoveryResult {

    /** State changes an adapter can report for a resource. */
    public enum StateChangeEnum {
        NOTEXIST
    }

    private final ResourceConfig adapterInstResource;
    private final List<ResourceConfig> resources = new ArrayList<>();
    private final List<Relationships> relationships = new ArrayList<>();

    public DiscoveryResult(ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
    }

    public synchronized void addResource(ResourceConfig resource) {
        resources.add(resource);
    }

    public synchronized void addRelationships(Relationships rels) {
        relationships.add(rels);
    }

    public synchronized List<ResourceConfig> getResources() {
        return new ArrayList<>(resources);
    }

    public synchronized List<Relationships> getRelationships() {
        return new ArrayList<>(relationships);
    }
}
