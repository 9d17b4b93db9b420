package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud VApp Template Entity
 *
 */
public class VAppTemplate extends VCloudEntity {

    /**
     * The type below is constant, so hashCode stays stable.
     */
    public VAppTemplate(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "VAPP_TEMPLATE";
    }

}
