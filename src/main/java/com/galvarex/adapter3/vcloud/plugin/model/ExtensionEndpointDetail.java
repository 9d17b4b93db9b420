package com.galvarex.adapter3.vcloud.plugin.model;

import org.json.simple.JSONObject;

/**
 * Result of an external-endpoint or API-filter request: the ids created and the JSON read,
 * plus the last response (from BasePluginDetail).
 */
public class ExtensionEndpointDetail extends BasePluginDetail {

    private String extensionEndpointId;
    private String apiFilterId;
    private JSONObject jsonObject;

    public String getExtensionEndpointId() {
        return extensionEndpointId;
    }

    public void setExtensionEndpointId(String extensionEndpointId) {
        this.extensionEndpointId = extensionEndpointId;
    }

    public String getApiFilterId() {
        return apiFilterId;
    }

    public void setApiFilterId(String apiFilterId) {
        this.apiFilterId = apiFilterId;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
