package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Organization VDC Storage Profile Entity
 *
 */
public class OrganizationVDCStorageProfile extends VCloudEntity {

    /**
     * Equality ignores the name, so a renamed profile stays equal to its old instance.
     */
    public OrganizationVDCStorageProfile(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "ORG_VDC_STORAGE_PROFILE";
    }

}
