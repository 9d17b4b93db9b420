package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Host Entity
 *
 */
public class Host extends VCloudEntity {

    /**
     * The type must stay constant, since hashCode mixes it in.
     */
    public Host(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "HOST";
    }

}
