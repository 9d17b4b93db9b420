/*
 * Edge feature whose getType always reports dhcp, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class DHCPEdgeFeature extends EdgeFeature {

    public DHCPEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.dhcp;
    }
}
