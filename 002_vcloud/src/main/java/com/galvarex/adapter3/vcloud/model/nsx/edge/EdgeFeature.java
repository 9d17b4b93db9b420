/*
 * Abstract base for edge features, holding a feature type string, a version and an enabled flag.
 * Subclasses fix the enum kind through getType. When Jackson reads it, unknown properties are
 * ignored.
 */
package com.galvarex.adapter3.vcloud.model.nsx.edge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class EdgeFeature {

    /**
     * Constants are lower case, so getName, via toString, returns the same lower-case token as the
     * constant name.
     */
    public static enum FeatureType {
        l2vpn, firewall, sslvpn, dns, routing, highavailability, syslog, loadbalancer, gslb, ipsec, dhcp, bridging, nat;
        public String getName() {
            return toString();
        }
    }

    /**
     * This string is separate from getType; nothing here keeps the two in agreement, and the
     * setter can change it freely.
     */
    private String featureType;
    private String version;
    private boolean enabled;

    public EdgeFeature(String featureType, String version, boolean enabled) {
        super();
        this.featureType = featureType;
        this.version = version;
        this.enabled = enabled;
    }

    public String getFeatureType() {
        return featureType;
    }

    public abstract FeatureType getType();

    public String getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
