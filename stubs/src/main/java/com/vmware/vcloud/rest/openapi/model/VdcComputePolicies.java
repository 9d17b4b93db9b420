/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import java.util.List;

public class VdcComputePolicies {
    private List<VdcComputePolicy> values;

    public List<VdcComputePolicy> getValues() { return values; }
}
