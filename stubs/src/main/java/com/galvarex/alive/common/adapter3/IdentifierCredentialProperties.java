/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.CredentialConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/** Reads a resource's identifiers (from its key) and credential fields, with typed defaults. */
public class IdentifierCredentialProperties {
    private final Logger logger;
    private final ResourceConfig resource;

    public IdentifierCredentialProperties(AdapterLoggerFactory loggerFactory, ResourceConfig resource) {
        this.logger = loggerFactory.getLogger(IdentifierCredentialProperties.class);
        this.resource = resource;
    }

    /** The identifier's value, or null. */
    public String getIdentifier(String key) {
        return resource == null ? null : resource.getResourceKey().getIdentifierValue(key);
    }

    /** The credential field's value, or null. */
    public String getCredential(String key) {
        CredentialConfig credential = resource == null ? null : resource.getResourceCredential();
        return credential == null ? null : credential.getField(key);
    }

    /** The credential field's value, or the default when it is missing or empty. */
    public String getCredential(String key, String defaultValue) {
        String value = getCredential(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public Boolean getBooleanIdentifier(String key, boolean defaultValue) {
        return toBoolean(key, getIdentifier(key), defaultValue);
    }

    public boolean getBooleanCredential(String key, boolean defaultValue) {
        return toBoolean(key, getCredential(key), defaultValue);
    }

    public Integer getIntIdentifier(String key, int defaultValue) {
        String value = getIdentifier(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Identifier " + key + " is not a number: " + value + ", using " + defaultValue);
            return defaultValue;
        }
    }

    private Boolean toBoolean(String key, String value, boolean defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return Boolean.valueOf(v);
        }
        logger.warn(key + " is not true or false: " + value + ", using " + defaultValue);
        return defaultValue;
    }
}
