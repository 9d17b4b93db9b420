/*
 * Edge feature whose getType always reports gslb, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class GSLBEdgeFeature extends EdgeFeature {

    public GSLBEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.gslb;
    }
}
