/*
 * Edge feature whose getType always reports sslvpn, whatever featureType string the constructor
 * was given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class SSLVpnEdgeFeature extends EdgeFeature {

    public SSLVpnEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.sslvpn;
    }
}
