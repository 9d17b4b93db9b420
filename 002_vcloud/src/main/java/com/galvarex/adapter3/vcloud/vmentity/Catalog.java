package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Catalog Entity
 *
 */
public class Catalog extends VCloudEntity {

    /**
     * Both ids must be non-null, because equals and hashCode dereference them; name may be null
     * and only reaches toString.
     */
    public Catalog(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    /**
     * Changing this string changes the hash of every Catalog.
     */
    @Override
    public String getType() {
        return "CATALOG";
    }

}
