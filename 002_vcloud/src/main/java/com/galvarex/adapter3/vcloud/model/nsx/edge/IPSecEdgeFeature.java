/*
 * Edge feature whose getType always reports ipsec, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class IPSecEdgeFeature extends EdgeFeature {

    public IPSecEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.ipsec;
    }
}
