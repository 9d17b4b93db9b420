package com.galvarex.adapter3.vcloud.plugin.model;

/**
 * State of one UI-plugin registration: the plugin id, its upload link and URL, the plugin zip
 * and whether the upload worked, plus the last response (from BasePluginDetail).
 */
public class PluginDetail extends BasePluginDetail {

    private String pluginId;
    private String uploadLink;
    private String url;
    private byte[] vropsPluginData;
    private boolean uploadedSuccessfully;

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getUploadLink() {
        return uploadLink;
    }

    public void setUploadLink(String uploadLink) {
        this.uploadLink = uploadLink;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getVropsPluginData() {
        return vropsPluginData;
    }

    public void setVropsPluginData(byte[] vropsPluginData) {
        this.vropsPluginData = vropsPluginData;
    }

    public boolean getUploadedSuccessfully() {
        return uploadedSuccessfully;
    }

    public void setUploadedSuccessfully(boolean uploadedSuccessfully) {
        this.uploadedSuccessfully = uploadedSuccessfully;
    }
}
