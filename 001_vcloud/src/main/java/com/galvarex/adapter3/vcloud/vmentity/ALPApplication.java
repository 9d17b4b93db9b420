/*
 * Defines a vCloud entity kind that reports its type as ALP_APPLICATION and passes its identifiers
 * to the VCloudEntity constructor.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class ALPApplication extends VCloudEntity {

	public ALPApplication(String vcloudId, String uuId, String name) {
		super(vcloudId, uuId, name);
	}

	@Override
	public String getType() {
		return "ALP_APPLICATION";
	}

}
