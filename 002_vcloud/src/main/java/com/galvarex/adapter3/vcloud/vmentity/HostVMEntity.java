/*
 * VMEntity subtype that forwards its constructor arguments and reports the fixed type
 * "HostSystem".
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class HostVMEntity extends VMEntity {

	public HostVMEntity(String morVal, String name, String vcID) {
		super(morVal, name, vcID);
	}

	@Override
	public String getType() {
		return "HostSystem";
	}

}
