/*
 * Concrete VMEntity for virtual machines; its "VirtualMachine" type feeds VMEntity's hashCode and
 * toString.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public class VirtualMachineVMEntity extends VMEntity {

	public VirtualMachineVMEntity(String morVal, String name, String vcID) {
		super(morVal, name, vcID);
	}

	@Override
	public String getType() {
		return "VirtualMachine";
	}

}
