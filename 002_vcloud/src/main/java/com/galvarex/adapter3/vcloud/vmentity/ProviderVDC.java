package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Provider VDC Entity
 *
 */
public class ProviderVDC extends VCloudEntity {

    /**
     * The type below is constant, so hashCode stays stable.
     */
    public ProviderVDC(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "PRO_VDC";
    }

}
