package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Licensing Entity
 *
 */
public class Licensing extends VCloudEntity {

    public Licensing(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    /**
     * Fixed per class, as hashCode requires.
     */
    @Override
    public String getType() {
        return "LICENSING";
    }

}
