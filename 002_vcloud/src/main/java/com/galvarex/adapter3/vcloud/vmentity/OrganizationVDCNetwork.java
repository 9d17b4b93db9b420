package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Organization VDC Network Entity
 *
 */
public class OrganizationVDCNetwork extends VCloudEntity {

    /**
     * Equality ignores the name, so a renamed network stays equal to its old instance.
     */
    public OrganizationVDCNetwork(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "ORG_VDC_NETWORK";
    }

}
