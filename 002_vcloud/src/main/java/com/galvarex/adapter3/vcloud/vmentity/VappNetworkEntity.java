/*
 * vApp network entity reporting type "VAPP_NETWORK"; all three constructor arguments pass
 * unchanged to VCloudEntity.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class VappNetworkEntity extends VCloudEntity {

	public VappNetworkEntity(String vcloudid, String uuid, String name) {
		super(vcloudid, uuid, name);
	}

	@Override
	public String getType() {
		return "VAPP_NETWORK";
	}

}
