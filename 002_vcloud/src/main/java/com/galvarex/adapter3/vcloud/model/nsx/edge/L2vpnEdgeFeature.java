/*
 * Edge feature whose getType always reports l2vpn, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class L2vpnEdgeFeature extends EdgeFeature {

    public L2vpnEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.l2vpn;
    }
}
