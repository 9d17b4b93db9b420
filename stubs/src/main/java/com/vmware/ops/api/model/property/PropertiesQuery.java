/* Stand-in for the host platform's REST client (not served): a properties query (the adapter fills it but never sends it). */
package com.vmware.ops.api.model.property;

import java.util.UUID;

public class PropertiesQuery {

    private String[] propertyKeys;
    private UUID[] resourceIds;

    public void setPropertyKeys(String[] propertyKeys) {
        this.propertyKeys = propertyKeys;
    }

    public void setResourceIds(UUID[] resourceIds) {
        this.resourceIds = resourceIds;
    }
}
