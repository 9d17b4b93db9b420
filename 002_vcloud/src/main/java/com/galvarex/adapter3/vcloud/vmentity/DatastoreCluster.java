package com.galvarex.adapter3.vcloud.vmentity;

/**
 * Class that describes a VCloud Datastore Cluster Entity
 *
 */
public class DatastoreCluster extends Datastore {

    /**
     * Extends Datastore, yet equals compares runtime classes, so a cluster never equals a
     * Datastore with the same ids.
     */
    public DatastoreCluster(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    /**
     * Overrides the parent's "DATASTORE" so the two kinds hash and print differently.
     */
    @Override
    public String getType() {
        return "DATASTORE_CLUSTER";
    }

}
