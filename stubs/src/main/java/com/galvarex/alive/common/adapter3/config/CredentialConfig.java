/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** A credential given to a resource: its credential kind key and its fields. */
public class CredentialConfig {
    private final String credentialKey;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public CredentialConfig(String credentialKey) {
        this.credentialKey = credentialKey;
    }

    public CredentialConfig(String credentialKey, Map<String, String> fields) {
        this(credentialKey);
        this.fields.putAll(fields);
    }

    public String getCredentialKey() {
        return credentialKey;
    }

    public String getField(String key) {
        return fields.get(key);
    }
}
