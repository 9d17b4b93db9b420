/*
 * Abstract base for vCloud entities: stores a vCloud ID, UUID and name, leaves the type string to
 * subclasses, and derives equality, hashing and the ResourceKey from these. Identity is the pair
 * of vCloud ID and UUID within one concrete class.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * Abstract class describing a generic VCloud Entity
 *
 */
public abstract class VCloudEntity implements IEntity {

    private final String vcloudid;
    private final String uuid;
    private final String name;

    public VCloudEntity(String vcloudid, String uuid, String name) {
        this.vcloudid = vcloudid;
        this.uuid = uuid;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVcloudid() {
        return vcloudid;
    }

    public abstract String getType();

    @Override
    public String toString() {
        return "VCloud:" + getVcloudid() + " Type:" + getType() + " Name:" + getName() + " UUID:" + getUuid();
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        // object should be of the same class
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        VCloudEntity vcloud = (VCloudEntity) o;
        // Name is ignored; this object's vCloud ID and UUID must be non-null, or this throws
        // NullPointerException.
        return getVcloudid().equals(vcloud.getVcloudid()) && getUuid().equals(vcloud.getUuid());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + getVcloudid().hashCode();
        result = 37 * result + getType().hashCode();
        result = 37 * result + getUuid().hashCode();
        return result;
    }

    @Override
    public ResourceKey getResourceKey() {
        // Key construction is delegated to MiscUtils with "vCloud"; VCenter overrides this when it
        // holds its own key.
        return MiscUtils.createResourceKey(this, "vCloud");
    }

}
