/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

public class Session {
    private String location;

    public String getLocation() { return location; }
}
