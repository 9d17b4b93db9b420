/*
 * Defines a vCloud entity kind that reports its type as K8_POLICY and passes its identifiers to
 * the VCloudEntity constructor.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class K8Policy extends VCloudEntity {

	public K8Policy(String vcloudId, String uuId, String name) {
		super(vcloudId, uuId, name);
	}

	@Override
	public String getType() {
		return "K8_POLICY";
	}

}
