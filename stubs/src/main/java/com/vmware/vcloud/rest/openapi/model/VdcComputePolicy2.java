/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VdcComputePolicy2 {
    private String id, name, description;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
}
