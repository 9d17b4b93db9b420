/*
 * Describes an NSX edge through fields set one by one, plus its features keyed by feature type.
 * The features map is the only part that can be read back, and getFeatures returns the live map,
 * so changes made through it show in the edge. putFeature replaces any earlier feature of the same
 * type, and iteration follows the declaration order of FeatureType.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

import java.util.EnumMap;
import java.util.Map;

/**
 * An NSX edge as its details answer describes it, with the features it has.
 */
public class EdgeDetail {

    private String id;
    private String version;
    private String status;
    private String tenant;
    private String name;
    private String fqdn;
    private String type;
    private boolean enableAesni;
    private boolean enableFips;
    private boolean universal;
    /**
     * An EnumMap, so a null feature type passed to putFeature throws NullPointerException.
     */
    private final Map<EdgeFeature.FeatureType, EdgeFeature> features = new EnumMap<>(EdgeFeature.FeatureType.class);

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnableAesni(boolean enableAesni) {
        this.enableAesni = enableAesni;
    }

    public void setEnableFips(boolean enableFips) {
        this.enableFips = enableFips;
    }

    public void setUniversal(boolean universal) {
        this.universal = universal;
    }

    public Map<EdgeFeature.FeatureType, EdgeFeature> getFeatures() {
        return features;
    }

    public void putFeature(EdgeFeature.FeatureType type, EdgeFeature feature) {
        features.put(type, feature);
    }
}
