/*
 * Edge feature whose getType always reports nat, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class NATEdgeFeature extends EdgeFeature {

    public NATEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }
    
    @Override
    public FeatureType getType() {
        return FeatureType.nat;
    }
}
