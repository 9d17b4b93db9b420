/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class LinkType {
    private String href, rel, type;

    public String getHref() { return href; }
    public String getRel() { return rel; }
    public String getType() { return type; }
}
