/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.constants;

/** Link relations ("rel" of a link) the adapter looks for. */
public enum RelationType {
    TEST("test");

    private final String value;

    RelationType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
