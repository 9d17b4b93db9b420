/* Stand-in for the host platform's REST client (not served): asks for the resources related to given resources. */
package com.vmware.ops.api.model.resource;

import java.util.Set;
import java.util.UUID;

import com.vmware.ops.api.model.common.types.RelationshipType;

public class ResourceRelationshipsQuery {

    private ResourceQuery resourceQuery;
    private RelationshipType relationshipType;
    private Set<UUID> resourceIds;

    public ResourceQuery getResourceQuery() {
        return resourceQuery;
    }

    /** Filter on the related resources. */
    public void setResourceQuery(ResourceQuery resourceQuery) {
        this.resourceQuery = resourceQuery;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(RelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }

    public Set<UUID> getResourceIds() {
        return resourceIds;
    }

    /** The resources whose relations are asked. */
    public void setResourceIds(Set<UUID> resourceIds) {
        this.resourceIds = resourceIds;
    }
}
