package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Cloud Cell Entity
 *
 */
public class CloudCell extends VCloudEntity {

    /**
     * The type string below feeds hashCode, so it must stay constant for the class.
     */
    public CloudCell(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "CLOUD_CELL";
    }

}
