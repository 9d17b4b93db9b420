/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Identity of a resource: adapter kind, resource kind and the identifiers that are part of uniqueness
 * (by name when it has none of those).
 */
public class ResourceKey implements Comparable<ResourceKey> {
    private final String resourceName;
    private final String resourceKind;
    private final String adapterKind;
    private final List<ResourceIdentifierConfig> identifiers = new ArrayList<>();

    public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
        this.adapterKind = adapterKind;
    }

    public void addIdentifier(ResourceIdentifierConfig identifier) {
        identifiers.add(identifier);
    }

    /** Replaces the identifier with the same key, or adds it. */
    public void addOrUpdateIdentifier(ResourceIdentifierConfig identifier) {
        for (int i = 0; i < identifiers.size(); i++) {
            if (identifiers.get(i).getKey().equals(identifier.getKey())) {
                identifiers.set(i, identifier);
                return;
            }
        }
        identifiers.add(identifier);
    }

    public List<ResourceIdentifierConfig> getIdentifiers() {
        return identifiers;
    }

    /** The value of the identifier with this key, or null. */
    public String getIdentifierValue(String key) {
        for (ResourceIdentifierConfig identifier : identifiers) {
            if (identifier.getKey().equals(key)) {
                return identifier.getValue();
            }
        }
        return null;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    /** Has a kind and a name or a unique identifier. */
    public boolean isValid() {
        return resourceKind != null && !resourceKind.isEmpty() && adapterKind != null
                && ((resourceName != null && !resourceName.isEmpty()) || !uniqueIdentifiers().isEmpty());
    }

    private Map<String, String> uniqueIdentifiers() {
        Map<String, String> unique = new TreeMap<>();
        for (ResourceIdentifierConfig identifier : identifiers) {
            if (identifier.isPartOfUniqueness()) {
                unique.put(identifier.getKey(), identifier.getValue());
            }
        }
        return unique;
    }

    /** adapter kind, resource kind and the unique identifiers (or the name), as one string. */
    private String identity() {
        Map<String, String> unique = uniqueIdentifiers();
        return adapterKind + "\u0000" + resourceKind + "\u0000"
                + (unique.isEmpty() ? "name=" + resourceName : unique.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey && identity().equals(((ResourceKey) o).identity());
    }

    @Override
    public int compareTo(ResourceKey other) {
        return identity().compareTo(other.identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(resourceName).append(" [").append(adapterKind).append("::").append(resourceKind);
        for (ResourceIdentifierConfig identifier : identifiers) {
            sb.append(", ").append(identifier);
        }
        return sb.append(']').toString();
    }
}
