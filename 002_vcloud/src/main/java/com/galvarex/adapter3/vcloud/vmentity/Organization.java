package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Organization Entity
 *
 */
public class Organization extends VCloudEntity {

    /**
     * Two organizations are equal when vCloud id and UUID match.
     */
    public Organization(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "ORG";
    }

}
