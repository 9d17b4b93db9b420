/*
 * Carries the fields of a UI-plugin creation request for Jackson to write as JSON, each with a
 * getter and setter. The flags enabled, tenant_scoped and provider_scoped are strings rather than
 * booleans, so the JSON holds whatever text the caller sets, such as "true".
 */
package com.galvarex.adapter3.vcloud.plugin.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the cloud director's UI-plugin creation (/cloudapi/extensions/ui).
 */
public class CreatePluginRequestPayload {

    private String pluginName;
    private String vendor;
    private String version;
    private String description;
    private String license;
    private String link;
    private String enabled;
    private String tenant_scoped;
    private String provider_scoped;

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    /**
     * Fixes the JSON key as tenant_scoped, with its underscore, whatever default naming would make
     * of the getter name.
     */
    @JsonProperty("tenant_scoped")
    public String getTenant_scoped() {
        return tenant_scoped;
    }

    public void setTenant_scoped(String tenant_scoped) {
        this.tenant_scoped = tenant_scoped;
    }

    /**
     * Fixes the JSON key as provider_scoped in the same way as tenant_scoped.
     */
    @JsonProperty("provider_scoped")
    public String getProvider_scoped() {
        return provider_scoped;
    }

    public void setProvider_scoped(String provider_scoped) {
        this.provider_scoped = provider_scoped;
    }
}
