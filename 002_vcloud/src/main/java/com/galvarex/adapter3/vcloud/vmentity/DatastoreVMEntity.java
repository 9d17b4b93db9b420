/*
 * VMEntity subtype that forwards its constructor arguments and reports the fixed type "Datastore".
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class DatastoreVMEntity extends VMEntity {

	public DatastoreVMEntity(String morVal, String name, String vcID) {
		super(morVal, name, vcID);
	}
	
	@Override
	public String getType() {
		return "Datastore";
	}
}
