/*
 * Abstract base holding an entity's reference value, name and owning vCenter ID, plus an optional
 * display name set after construction; subclasses supply only the type string, and identity rests
 * on the reference value and vCenter ID.
 */
package com.galvarex.adapter3.vcloud.vmentity;

public abstract class VCenterEntity {

    private final String morIdentVal;
    private final String name;
    private final String vcUUID;
    /**
     * Stays null until setNameInVcops is called, and is not part of equals or hashCode.
     */
    private String nameInVcops = null;

    public VCenterEntity(String morVal, String name, String vcID) {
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

        if (o == this) {
            return true;
        }

        // object should be of the same class
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        // Compare
        VMEntity vm = (VMEntity) o;
        // Name and nameInVcops are ignored; this object's reference value and vCenter ID must be
        // non-null, or the call throws NullPointerException.
        return morIdentVal.equals(vm.getMorIdentVal()) && vcUUID.equals(vm.getVcUUID());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + morIdentVal.hashCode();
        result = 37 * result + getType().hashCode();
        result = 37 * result + vcUUID.hashCode();
        return result;
    }

}
