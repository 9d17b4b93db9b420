/*
 * vCloud entity of type "VCENTER" that can carry a ResourceKey given at construction, which takes
 * precedence over the key VCloudEntity would build.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * Class that describes a VCloud VCenter Entity
 *
 */
public class VCenter extends VCloudEntity {

    private ResourceKey resourceKey;

    public VCenter(String vcloudid, String uuid, String name, ResourceKey resourceKey) {
        super(vcloudid, uuid, name);
        this.resourceKey = resourceKey;
    }

    @Override
    public String getType() {
        return "VCENTER";
    }

    @Override
    public ResourceKey getResourceKey() {
        // A null key from the constructor falls back to the inherited key; equality still ignores
        // this field.
        if (resourceKey != null) {
            return resourceKey;
        } else {
            return super.getResourceKey();
        }
    }

}
