package com.galvarex.adapter3.vcloud.vmentity;

/**
 * VCenter.
 */
public class VCenter extends VCloudEntity {
	/**
	 * getType.
	 * @return Returns the type.
	 */
	@Override
	public String getType() {
		// Type tag that distinguishes this entity from other VCloudEntity subclasses.
		return "VCENTER";
	}

	/**
	 * VCenter.
	 * @param vcloudId vcloudId
	 * @param uuId uuid
	 * @param name name
	 */
	public VCenter(String vcloudId, String uuId, String name) {
		super(vcloudId, uuId, name);
	}

}
