/* Stand-in for the host platform's REST client (not served): the properties of one resource. */
package com.vmware.ops.api.model.resource;

import java.util.List;
import java.util.UUID;

import com.vmware.ops.api.model.common.NameValuePair;

public class ResourceProperties {

    private final UUID resourceId;
    private final List<NameValuePair> resourceProperties;

    public ResourceProperties(UUID resourceId, List<NameValuePair> resourceProperties) {
        this.resourceId = resourceId;
        this.resourceProperties = resourceProperties;
    }

    public UUID getResourceId() {
        return resourceId;
    }

    public List<NameValuePair> getResourceProperties() {
        return resourceProperties;
    }

    /** The properties of several resources. */
    public static class ResourcePropertiesList {

        private final List<ResourceProperties> resourcePropertiesList;

        public ResourcePropertiesList(List<ResourceProperties> resourcePropertiesList) {
            this.resourcePropertiesList = resourcePropertiesList;
        }

        public List<ResourceProperties> getResourcePropertiesList() {
            return resourcePropertiesList;
        }
    }
}
