/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;

public abstract class QueryResultRecordType {
    private String href, id, name;
    private MetadataType metadata;
    /** The record's extra attributes (JSON "otherAttributes", keys as QName.toString()). */
    private final Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * No setters here, unlike the library's class.
     */
    public String getHref() { return href; }
    public String getId() { return id; }
    public String getName() { return name; }
    public MetadataType getMetadata() { return metadata; }
    public Map<QName, String> getOtherAttributes() { return otherAttributes; }
}
