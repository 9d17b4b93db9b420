/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.config;

import java.util.Objects;

/** One identifier of a resource: key, value and whether it is part of the resource's uniqueness. */
public class ResourceIdentifierConfig {
    private final String key;
    private final String value;
    private final boolean partOfUniqueness;

    public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
        this.key = key;
        this.value = value;
        this.partOfUniqueness = partOfUniqueness;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isPartOfUniqueness() {
        return partOfUniqueness;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceIdentifierConfig)) {
            return false;
        }
        ResourceIdentifierConfig other = (ResourceIdentifierConfig) o;
        return key.equals(other.key) && Objects.equals(value, other.value)
                && partOfUniqueness == other.partOfUniqueness;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, partOfUniqueness);
    }

    @Override
    public String toString() {
        return key + "=" + value + (partOfUniqueness ? "" : " (not unique)");
    }
}
