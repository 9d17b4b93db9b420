/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmqpSettingsType {
    private String amqpPassword;
    private List<LinkType> link = new ArrayList<>();
    /** The other settings, kept so that the object posts back as it was read. */
    private final Map<String, Object> other = new LinkedHashMap<>();

    /**
     * Unlike the library's class, only the password has typed accessors here.
     */
    public String getAmqpPassword() { return amqpPassword; }
    public List<LinkType> getLink() { return link; }
    public void setAmqpPassword(String amqpPassword) { this.amqpPassword = amqpPassword; }

    @JsonAnyGetter
    Map<String, Object> other() { return other; }

    @JsonAnySetter
    void other(String key, Object value) { other.put(key, value); }
}
