/*
 * Edge feature whose getType always reports dns, whatever featureType string the constructor was
 * given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class DnsEdgeFeature extends EdgeFeature {

    public DnsEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.dns;
    }
}
