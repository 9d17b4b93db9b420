package com.galvarex.adapter3.vcloud.plugin.model;

/**
 * Reference to the external endpoint an API filter routes to.
 */
public class ExternalSystemPayload {

    private String id;
    private String name;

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
}
