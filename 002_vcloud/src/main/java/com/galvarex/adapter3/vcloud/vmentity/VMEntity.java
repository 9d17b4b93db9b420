package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * A vCenter-side entity identified by its managed object reference value together with the vCenter
 * UUID.
 */
public abstract class VMEntity implements IEntity {
	
	private final String morIdentVal;
	private final String name;
	private final String vcUUID; // in which vCenter
	
	private String nameInVcops = null;
	
	public VMEntity(String morVal, String name, String vcID) { // morVal - managed object reference
		this.morIdentVal = morVal;
		this.name = name;
		this.vcUUID = vcID;
	}
	
	public String getVcUUID() {
		return vcUUID;
	}
	
	public String getMorIdentVal() {
		return morIdentVal;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * @return the type of this object
	 */
	public abstract String getType();
	
	/**
	 * getter and setter for the name this object has in vCenter Operations
	 * @return the nameInVcops
	 */
	public String getNameInVcops() {
		return nameInVcops;
	}

	/**
	 * @param nameInVcops the nameInVcops to set
	 */
	public void setNameInVcops(String nameInVcops) {
		this.nameInVcops = nameInVcops;
	}
	
	@Override
	public String toString() {
		return " VC:" + this.getVcUUID() + " Name:" + this.getName() + " Type:" + getType() + " MorVal:" + getMorIdentVal();
	}

	/**
	 * Only the same concrete class with equal morIdentVal and vcUUID matches. Name and nameInVcops
	 * are ignored. A null morIdentVal or vcUUID throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		
		VMEntity vm = (VMEntity) o;
		return morIdentVal.equals(vm.getMorIdentVal()) && vcUUID.equals(vm.getVcUUID());
	}

	/**
	 * getType() is mixed in as well. This stays consistent with equals only while each class
	 * returns a fixed type, as the subclasses here do.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		
		result = 37 * result + this.morIdentVal.hashCode();
		result = 37 * result + getType().hashCode();
		result = 37 * result + this.vcUUID.hashCode();
		
		return result;
	}

	@Override
	public ResourceKey getResourceKey() {
		return MiscUtils.createResourceKey(this, "VMWARE");
	}
}
