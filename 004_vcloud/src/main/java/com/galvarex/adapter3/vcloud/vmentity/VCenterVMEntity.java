/*
 * A vCenter entity with a fixed type string whose resource key comes from its own field rather
 * than from the base class.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;

public class VCenterVMEntity extends VMEntity {
    ResourceKey resourceKey;

    public VCenterVMEntity(String morVal, String name, String vcID) {
        super(morVal, name, vcID);
    }
    /**
     * Uses the base no-argument constructor, so only the converted key is set; the identifier
     * value, name and vcUUID stay null.
     */
    public VCenterVMEntity(com.vmware.ops.api.model.resource.ResourceKey resourceKey){
        this.resourceKey=MiscUtils.getResourceKey(resourceKey);
    }
    @Override
    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    @Override
    public String getType() {
        return "VMwareAdapter Instance";
    }

}
