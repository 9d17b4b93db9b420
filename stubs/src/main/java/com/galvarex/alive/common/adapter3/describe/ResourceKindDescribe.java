/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.describe;

import java.util.ArrayList;
import java.util.List;

/** A resource kind: key, display name, type, credential kinds, identifiers and attributes (metrics, properties). */
public class ResourceKindDescribe {

    /** A resource identifier. */
    public record IdentifierDescribe(String key) {
    }

    /** An attribute; key is the metric key string (group|...|attribute). */
    public record AttributeDescribe(String key) {
    }

    private String key;
    private int nameKey;
    private int type;
    private boolean dynamic;
    private boolean showTag;
    private final List<String> credentialKinds = new ArrayList<>();
    private final List<IdentifierDescribe> identifiers = new ArrayList<>();
    private final List<AttributeDescribe> attributes = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNameKey(int nameKey) {
        this.nameKey = nameKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public void setShowTag(boolean showTag) {
        this.showTag = showTag;
    }

    public List<String> getCredentialKinds() {
        return credentialKinds;
    }

    public List<IdentifierDescribe> getIdentifiers() {
        return identifiers;
    }

    public List<AttributeDescribe> getAttributes() {
        return attributes;
    }
}
