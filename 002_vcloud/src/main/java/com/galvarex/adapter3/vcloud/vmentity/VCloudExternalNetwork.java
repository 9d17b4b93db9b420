/*
 * External network entity reporting type "EXTERNAL_NETWORK"; constructor arguments pass unchanged
 * to VCloudEntity.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class VCloudExternalNetwork extends VCloudEntity {

	public VCloudExternalNetwork(String vcloudid, String uuid, String name) {
		super(vcloudid, uuid, name);
	}

	@Override
	public String getType() {
		return "EXTERNAL_NETWORK";
	}

}
