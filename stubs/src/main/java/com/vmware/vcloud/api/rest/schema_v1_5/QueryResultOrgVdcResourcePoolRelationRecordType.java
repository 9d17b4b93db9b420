/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultOrgVdcResourcePoolRelationRecordType extends QueryResultRecordType {
    private String resourcePoolMoref, vc, vdc;

    public String getResourcePoolMoref() { return resourcePoolMoref; }
    public String getVc() { return vc; }
    public String getVdc() { return vdc; }
}
