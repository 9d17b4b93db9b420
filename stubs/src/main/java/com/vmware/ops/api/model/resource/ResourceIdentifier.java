/* Stand-in for the host platform's REST client (not served): one identifier of a resource key. */
package com.vmware.ops.api.model.resource;

public class ResourceIdentifier {

    private final String name;
    private final String value;
    private final boolean uniquelyIdentifying;

    public ResourceIdentifier(String name, String value, boolean uniquelyIdentifying) {
        this.name = name;
        this.value = value;
        this.uniquelyIdentifying = uniquelyIdentifying;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isUniquelyIdentifying() {
        return uniquelyIdentifying;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
