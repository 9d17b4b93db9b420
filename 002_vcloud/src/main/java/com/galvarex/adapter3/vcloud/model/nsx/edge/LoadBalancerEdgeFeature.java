/*
 * Edge feature whose getType always reports loadbalancer, whatever featureType string the
 * constructor was given to it.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class LoadBalancerEdgeFeature extends EdgeFeature {

    public LoadBalancerEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.loadbalancer;
    }

}
