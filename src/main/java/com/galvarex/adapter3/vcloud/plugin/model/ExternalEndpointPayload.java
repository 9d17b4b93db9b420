/*
 * Holds an external endpoint's fields as strings with getters and setters, to be written as a
 * request body. enabled is a string, so its JSON text is exactly what the caller sets.
 */
package com.galvarex.adapter3.vcloud.plugin.model;

/**
 * Body of the cloud director's external endpoint (/cloudapi/1.0.0/externalEndpoints).
 */
public class ExternalEndpointPayload {

    private String id;
    private String name;
    private String vendor;
    private String version;
    private String enabled;
    /**
     * The endpoint's base URL, kept as plain text with no check that it is a valid URL.
     */
    private String rootUrl;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
