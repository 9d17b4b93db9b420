/*
 * Virtual machine entity reporting type "VIRTUAL_MACHINE"; its arguments go straight to
 * VCloudEntity.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class VirtualMachine extends VCloudEntity {

	public VirtualMachine(String vcloudid, String uuid, String name) {
		super(vcloudid, uuid, name);
	}

	@Override
	public String getType() {
		return "VIRTUAL_MACHINE";
	}

}
