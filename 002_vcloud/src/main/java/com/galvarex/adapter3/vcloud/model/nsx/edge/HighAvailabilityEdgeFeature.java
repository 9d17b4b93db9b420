/*
 * Edge feature whose getType always reports highavailability, whatever featureType string the
 * constructor was given to it.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class HighAvailabilityEdgeFeature extends EdgeFeature {

    public HighAvailabilityEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.highavailability;
    }

}
