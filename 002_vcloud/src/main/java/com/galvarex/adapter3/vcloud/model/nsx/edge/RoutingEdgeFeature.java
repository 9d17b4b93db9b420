/*
 * Routing edge feature that adds four flags for ECMP, OSPF, BGP and static routing on top of the
 * inherited type, version and enabled fields. The constructor sets only the inherited fields, so
 * each flag stays false until its setter is called.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

public class RoutingEdgeFeature extends EdgeFeature {

    public RoutingEdgeFeature(String featureType, String version, boolean enabled) {
        super(featureType, version, enabled);
    }

    @Override
    public FeatureType getType() {
        return FeatureType.routing;
    }

    /**
     * These getters return the flag as last set. Nothing ties them to isEnabled, so a flag can
     * read true while the feature itself is disabled.
     */
    public boolean isEcmpEnabled() {
        return ecmpEnabled;
    }

    public void setEcmpEnabled(boolean ecmpEnabled) {
        this.ecmpEnabled = ecmpEnabled;
    }

    public boolean isOspfEnabled() {
        return ospfEnabled;
    }

    public void setOspfEnabled(boolean ospfEnabled) {
        this.ospfEnabled = ospfEnabled;
    }

    public boolean isBgpEnabled() {
        return bgpEnabled;
    }

    public void setBgpEnabled(boolean bgpEnabled) {
        this.bgpEnabled = bgpEnabled;
    }

    public boolean isStaticRoutingEnabled() {
        return staticRoutingEnabled;
    }

    public void setStaticRoutingEnabled(boolean staticRoutingEnabled) {
        this.staticRoutingEnabled = staticRoutingEnabled;
    }

    /**
     * The field initialisers run when the constructor is called, right after super returns, so
     * every new instance starts with all four flags false.
     */
    private boolean ecmpEnabled = false;

    private boolean ospfEnabled = false;

    private boolean bgpEnabled = false;

    private boolean staticRoutingEnabled = false;

}
