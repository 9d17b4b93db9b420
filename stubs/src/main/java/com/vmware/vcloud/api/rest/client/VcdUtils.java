/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import com.vmware.vcloud.api.rest.constants.RelationType;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.AmqpSettingsType;

public final class VcdUtils {

    private VcdUtils() {
    }

    /** The first link of the resource with that relation and media type (any type if null); null if none. */
    public static LinkType findLink(AmqpSettingsType resource, RelationType rel, String mediaType) {
        if (resource.getLink() == null) {
            return null;
        }
        for (LinkType link : resource.getLink()) {
            if (rel.value().equalsIgnoreCase(link.getRel())
                    && (mediaType == null || mediaType.equalsIgnoreCase(link.getType()))) {
                return link;
            }
        }
        return null;
    }
}
