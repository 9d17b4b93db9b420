package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Disk Entity
 *
 */
public class Disk extends VCloudEntity {

    public Disk(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    /**
     * This type differs from the class name.
     */
    @Override
    public String getType() {
        return "ORG_VDC_INDEPENDENT_DISK";
    }

}
