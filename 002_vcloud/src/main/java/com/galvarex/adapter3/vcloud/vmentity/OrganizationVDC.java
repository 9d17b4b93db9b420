package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Organization VDC Entity
 *
 */
public class OrganizationVDC extends VCloudEntity {

    /**
     * The type below is constant, so hashCode stays stable.
     */
    public OrganizationVDC(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "ORG_VDC";
    }

}
