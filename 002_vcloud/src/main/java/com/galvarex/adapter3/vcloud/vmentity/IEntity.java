/*
 * Single contract shared by entities: each must be able to produce its ResourceKey.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.alive.common.adapter3.ResourceKey;

public interface IEntity {
    public ResourceKey getResourceKey();
}
