/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class MetadataEntryType {
    private String key;
    private MetadataDomainTagType domain;
    private MetadataTypedValue typedValue;

    public String getKey() { return key; }
    public MetadataDomainTagType getDomain() { return domain; }
    public MetadataTypedValue getTypedValue() { return typedValue; }
}
