package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Network Pool Entity
 *
 */
public class NetworkPool extends VCloudEntity {

    /**
     * The type below is constant, so hashCode stays stable.
     */
    public NetworkPool(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "NETWORK_POOL";
    }

}
