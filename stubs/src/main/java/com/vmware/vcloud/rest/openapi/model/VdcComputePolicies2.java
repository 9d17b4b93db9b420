/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VdcComputePolicies2 {
    private int pageCount, resultTotal;
    private List<VdcComputePolicy2> values;

    public int getPageCount() { return pageCount; }
    public int getResultTotal() { return resultTotal; }
    public List<VdcComputePolicy2> getValues() { return values; }
}
