package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Media Entity
 *
 */
public class Media extends VCloudEntity {

    public Media(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    /**
     * Unlike the other vCloud types, this is not all upper case.
     */
    @Override
    public String getType() {
        return "Media";
    }

}
