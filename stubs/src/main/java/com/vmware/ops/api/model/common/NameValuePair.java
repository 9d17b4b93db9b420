/* Stand-in for the host platform's REST client (not served): a property or credential field. */
package com.vmware.ops.api.model.common;

public class NameValuePair {

    private final String key;
    private final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Same as {@link #getKey()}. */
    public String getName() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
