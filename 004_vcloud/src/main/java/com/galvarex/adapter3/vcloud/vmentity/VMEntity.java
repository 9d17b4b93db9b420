/*
 * Abstract base for entities located by an identifier value, a name and a vcUUID, with equality
 * decided by the identifier value and the vcUUID. Subclasses supply getType, which feeds toString
 * and hashCode. The no-argument constructor leaves all three core fields null.
 */
package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.ResourceKey;

public abstract class VMEntity
        implements IEntity {

    private final String morIdentVal;
    private final String name;
    private final String vcUUID;
    /**
     * Mutable, unlike the other fields, and null until setNameInVcops is called.
     */
    private String nameInVcops = null;

    public VMEntity(String morVal, String name, String vcID) {
        this.morIdentVal = morVal;
        this.name = name;
        this.vcUUID = vcID;
    }

    public VMEntity() {
        this.morIdentVal = null;
        this.name = null;
        this.vcUUID = null;
    }

    public String getVcUUID() {
        return this.vcUUID;
    }

    public String getMorIdentVal() {
        return this.morIdentVal;
    }

    public String getName() {
        return this.name;
    }

    public abstract String getType();

    public String getNameInVcops() {
        return nameInVcops;
    }

    public void setNameInVcops(String nameInVcops) {
        this.nameInVcops = nameInVcops;
    }

    @Override
    public String toString() {
        return " VC:" + getVcUUID() + " Name:" + getName() + " Type:" + getType() + " MorVal:" + getMorIdentVal();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;

        VMEntity vm = (VMEntity) o;
        // Both objects must have exactly the same class; name and nameInVcops play no part.
        return this.morIdentVal.equals(vm.getMorIdentVal()) && this.vcUUID.equals(vm.getVcUUID());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + this.morIdentVal.hashCode();
        // The type also enters the hash: with hash codes m, t and v the result is
        // ((17*37+m)*37+t)*37+v, wrapping on int overflow.
        result = 37 * result + getType().hashCode();
        result = 37 * result + this.vcUUID.hashCode();
        return result;
    }

    @Override
    public ResourceKey getResourceKey() {
        // Builds a key labelled "VMWARE" from this entity; VCenterVMEntity overrides this and
        // returns its stored key instead.
        return MiscUtils.createResourceKey(this, "VMWARE");
    }
}
