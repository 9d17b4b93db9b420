package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Edge Gateway Entity
 *
 */
public class EdgeGatewayEntity extends VCloudEntity {

    /**
     * Equality is by vCloud id and UUID only; the name is ignored.
     */
    public EdgeGatewayEntity(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "EDGEGATEWAY";
    }

}
