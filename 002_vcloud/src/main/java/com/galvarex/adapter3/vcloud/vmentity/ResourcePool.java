/*
 * VMEntity subtype that forwards its constructor arguments and reports the fixed type
 * "ResourcePool".
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class ResourcePool extends VMEntity {

	public ResourcePool(String morVal, String name, String vcID) {
		super(morVal, name, vcID);
	}
	
	@Override
	public String getType() {
		return "ResourcePool";
	}
}
