/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UiPluginMetadataResponse {
    private String id, pluginName, link;
    private PluginStatusEnum pluginStatus;

    public String getId() { return id; }
    public String getPluginName() { return pluginName; }
    public String getLink() { return link; }
    public PluginStatusEnum getPluginStatus() { return pluginStatus; }
    public void setId(String id) { this.id = id; }
    public void setLink(String link) { this.link = link; }

    public enum PluginStatusEnum {
        @JsonProperty("ready") READY,
        @JsonProperty("unavailable") UNAVAILABLE
    }
}
