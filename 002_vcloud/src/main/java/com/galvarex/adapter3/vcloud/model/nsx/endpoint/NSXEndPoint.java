/*
 * Endpoint of kind NSX that carries connection settings for an NSX manager and a vCenter: an
 * instance name, two host names, and a user name and password for each. Every field is a plain
 * string read and written through getters and setters with no checks, so any of them may be null
 * until set.
 */
package com.galvarex.adapter3.vcloud.model.nsx.endpoint;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class NSXEndPoint extends Endpoint {

    private String nsxInstanceName;
    private String nsxManagerHost;
    private String vcenterHost;
    private String nsxUsername;
    private String nsxPassword;
    private String vcenterUsername;
    private String vcenterPassword;

    public NSXEndPoint() {
        super();
    }

    public String getNsxManagerHost() {
        return nsxManagerHost;
    }

    public String getNsxPassword() {
        return nsxPassword;
    }

    public String getNsxUsername() {
        return nsxUsername;
    }

    @Override
    public EndpointType getType() {
        return EndpointType.NSX;
    }

    public String getVcenterHost() {
        return vcenterHost;
    }

    public String getVcenterPassword() {
        return vcenterPassword;
    }

    public String getVcenterUsername() {
        return vcenterUsername;
    }

    public void setNsxManagerHost(final String nsxManagerHost) {
        this.nsxManagerHost = nsxManagerHost;
    }

    public void setNsxPassword(final String nsxPassword) {
        this.nsxPassword = nsxPassword;
    }

    public void setNsxUsername(final String nsxUsername) {
        this.nsxUsername = nsxUsername;
    }

    public void setVcenterHost(final String vcenterHost) {
        this.vcenterHost = vcenterHost;
    }

    public void setVcenterPassword(final String vcenterPassword) {
        this.vcenterPassword = vcenterPassword;
    }

    public void setVcenterUsername(final String vcenterUsername) {
        this.vcenterUsername = vcenterUsername;
    }

    public String getNsxInstanceName() {
        return nsxInstanceName;
    }

    public void setNsxInstanceName(final String nsxInstanceName) {
        this.nsxInstanceName = nsxInstanceName;
    }

    @Override
    public String toString() {
        // Overrides the base reflection output so that the two password fields are left out of the
        // text, while every other field, including the inherited identifier, status and state, is
        // still printed.
        return ReflectionToStringBuilder.toStringExclude(this, "vcenterPassword", "nsxPassword");
    }

}
