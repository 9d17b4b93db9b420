/*
 * DatastoreVMEntity subtype whose only change is reporting the type "StoragePod" instead of
 * "Datastore".
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class DatastoreClusterVMEntity extends DatastoreVMEntity {

	public DatastoreClusterVMEntity(String morVal, String name, String vcID) {
		super(morVal, name, vcID);
	}
	
	@Override
	public String getType() {
		return "StoragePod";
	}
}
