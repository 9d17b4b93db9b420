/*
 * VMEntity subtype that forwards its three constructor arguments and reports the fixed type
 * "ClusterComputeResource".
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class ClusterComputeResource extends VMEntity {

	public ClusterComputeResource(String morVal, String name, String vcID) {
		super(morVal, name, vcID);		
	}

	@Override
	public String getType() {
		return "ClusterComputeResource";
	}

}
