/* Stand-in for the host platform's REST client (not served): resource lookups, properties, latest stats and
   relationships, answered from the host registry. */
package com.vmware.ops.api.client.controllers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.HostRegistry;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.common.types.RelationshipType;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.resource.ResourceRelations;
import com.vmware.ops.api.model.resource.ResourceRelationshipsQuery;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.Stat;

public class ResourcesClient {

    private final Client client;

    public ResourcesClient(Client client) {
        this.client = client;
    }

    /** The resource with this id; fails when there is none. */
    public ResourceDto get(UUID id) {
        client.checkSession();
        HostRegistry.Resource r = HostRegistry.find(id);
        if (r == null) {
            throw new IllegalArgumentException("404 Not Found: resource " + id);
        }
        return r.dto;
    }

    /** One page of the resources that pass the query, in registry order. */
    public ResourceDto.ResourceDtoList lookupResources(ResourceQuery query, PageInfo pageInfo) {
        client.checkSession();
        List<ResourceDto> found = new ArrayList<>();
        for (HostRegistry.Resource r : HostRegistry.resources()) {
            if (query == null || query.matches(r.dto, r.adapterInstanceId)) {
                found.add(r.dto);
            }
        }
        return new ResourceDto.ResourceDtoList(HostRegistry.page(found, pageInfo), HostRegistry.echo(pageInfo));
    }

    /**
     * One page of the resources that pass the query's resource query and are related (by its
     * relationship type) to at least one of its resource ids; each comes with those ids.
     */
    public ResourceRelations.ResourcesRelations getResourcesRelationships(ResourceRelationshipsQuery query,
            PageInfo pageInfo) {
        client.checkSession();
        // Only DESCENDANT is answered in this stub; any other relationship type throws, whereas
        // the host's API also accepts other relationship types such as CHILD or PARENT.
        if (query.getRelationshipType() != RelationshipType.DESCENDANT) {
            throw new IllegalArgumentException("400 Bad Request: relationship type " + query.getRelationshipType());
        }
        Map<UUID, Set<UUID>> descendants = new LinkedHashMap<>();
        if (query.getResourceIds() != null) {
            for (UUID id : query.getResourceIds()) {
                descendants.put(id, HostRegistry.descendants(id));
            }
        }
        List<ResourceRelations> found = new ArrayList<>();
        for (HostRegistry.Resource r : HostRegistry.resources()) {
            ResourceQuery filter = query.getResourceQuery();
            if (filter != null && !filter.matches(r.dto, r.adapterInstanceId)) {
                continue;
            }
            Set<UUID> related = new LinkedHashSet<>();
            descendants.forEach((id, below) -> {
                if (below.contains(r.dto.getIdentifier())) {
                    related.add(id);
                }
            });
            if (!related.isEmpty()) {
                found.add(new ResourceRelations(r.dto, related));
            }
        }
        return new ResourceRelations.ResourcesRelations(HostRegistry.page(found, pageInfo),
                HostRegistry.echo(pageInfo));
    }

    /** All properties of the known resources among the ids, in the order asked. */
    public ResourceProperties.ResourcePropertiesList getResourcePropertiesList(UUID[] resourceIds) {
        client.checkSession();
        List<ResourceProperties> found = new ArrayList<>();
        for (UUID id : resourceIds) {
            HostRegistry.Resource r = HostRegistry.find(id);
            if (r != null) {
                found.add(new ResourceProperties(id, r.properties));
            }
        }
        return new ResourceProperties.ResourcePropertiesList(found);
    }

    /** The latest values of the asked stats (all when none asked) of the known resources among the ids. */
    public Stat.ResourcesStats getLatestStats(LatestStatQuery query) {
        client.checkSession();
        List<Stat.ResourceStats> found = new ArrayList<>();
        for (UUID id : query.getResourceId() == null ? new UUID[0] : query.getResourceId()) {
            HostRegistry.Resource r = HostRegistry.find(id);
            if (r == null) {
                continue;
            }
            List<Stat> stats = new ArrayList<>();
            r.stats.forEach((key, data) -> {
                if (isAsked(key, query.getStatKey())) {
                    stats.add(new Stat(key, data.clone()));
                }
            });
            found.add(new Stat.ResourceStats(id, new Stat.StatList(stats)));
        }
        return new Stat.ResourcesStats(found);
    }

    private static boolean isAsked(String key, String[] asked) {
        if (asked == null || asked.length == 0) {
            return true;
        }
        String withoutInstances = key.replaceAll(":[^|]*", "");
        for (String a : asked) {
            if (a.equals(key) || a.equals(withoutInstances)) {
                return true;
            }
        }
        return false;
    }
}
