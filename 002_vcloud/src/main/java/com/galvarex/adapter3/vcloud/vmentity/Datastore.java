package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Datastore Entity
 *
 */
public class Datastore extends VCloudEntity {

    /**
     * Same ids as other vCloud entities, but equality requires the exact class.
     */
    public Datastore(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "DATASTORE";
    }

}
