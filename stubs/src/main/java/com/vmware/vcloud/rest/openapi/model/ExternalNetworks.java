/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalNetworks {
    private int pageCount, resultTotal;
    private List<ExternalNetwork> values;

    public int getPageCount() { return pageCount; }
    public int getResultTotal() { return resultTotal; }
    public List<ExternalNetwork> getValues() { return values; }
}
