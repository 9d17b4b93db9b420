/*
 * Edge feature whose getType always reports firewall, whatever featureType string the constructor
 * was given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class FirewallEdgeFeature extends EdgeFeature {

    public FirewallEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.firewall;
    }
}
