package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Provider VDC Storage Profile Entity
 *
 */
public class ProviderVDCStorageProfile extends VCloudEntity {

    /**
     * Equality ignores the name, so a renamed profile stays equal to its old instance.
     */
    public ProviderVDCStorageProfile(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "PRO_VDC_STORAGE_PROFILE";
    }

}
