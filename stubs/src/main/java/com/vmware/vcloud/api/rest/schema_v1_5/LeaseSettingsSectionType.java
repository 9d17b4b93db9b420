/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

public class LeaseSettingsSectionType {
    private XMLGregorianCalendar deploymentLeaseExpiration, storageLeaseExpiration;
    private Integer deploymentLeaseInSeconds, storageLeaseInSeconds;

    public XMLGregorianCalendar getDeploymentLeaseExpiration() { return deploymentLeaseExpiration; }
    public XMLGregorianCalendar getStorageLeaseExpiration() { return storageLeaseExpiration; }
    public Integer getDeploymentLeaseInSeconds() { return deploymentLeaseInSeconds; }
    public Integer getStorageLeaseInSeconds() { return storageLeaseInSeconds; }
}
