/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class LicenseType {
    private LicenseMetricsInfoType licenseMetricsInfo;
    private boolean expired;

    public LicenseMetricsInfoType getLicenseMetricsInfo() { return licenseMetricsInfo; }
    public boolean isExpired() { return expired; }
}
