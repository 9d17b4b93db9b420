/*
 * Edge feature whose getType always reports syslog, whatever featureType string the constructor
 * was given.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class SyslogEdgeFeature extends EdgeFeature {

    public SyslogEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.syslog;
    }
}
