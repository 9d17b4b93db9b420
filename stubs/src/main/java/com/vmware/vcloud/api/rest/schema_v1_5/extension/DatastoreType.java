/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class DatastoreType {
    private double thresholdRedGb, thresholdYellowGb;
    private VimObjectRefType vimObjectRef;

    public double getThresholdRedGb() { return thresholdRedGb; }
    public double getThresholdYellowGb() { return thresholdYellowGb; }
    public VimObjectRefType getVimObjectRef() { return vimObjectRef; }
}
