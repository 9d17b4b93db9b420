package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud SizingPolicy Entity
 *
 */
public class SizingPolicy extends VCloudEntity {

    /**
     * The type below is constant, so hashCode stays stable.
     */
    public SizingPolicy(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "SIZING_POLICY";
    }

}
