/*
 * Edge feature whose getType always reports bridging, whatever featureType string the constructor
 * was given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class BridgingEdgeFeature extends EdgeFeature {

    public BridgingEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.bridging;
    }
}
