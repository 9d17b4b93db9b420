/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.version;

import java.util.Arrays;

/** Cloud director API versions, oldest first (the order {@link #isAtLeast} compares by). */
public enum ApiVersion {
    VERSION_33_0("33.0"),
    VERSION_34_0("34.0"),
    VERSION_35_0("35.0"),
    VERSION_35_2("35.2"),
    VERSION_36_0("36.0"),
    VERSION_36_1("36.1"),
    VERSION_36_2("36.2"),
    VERSION_36_3("36.3"),
    VERSION_37_0("37.0"),
    VERSION_38_0("38.0"),
    VERSION_38_1("38.1");

    private final String value;

    ApiVersion(String value) {
        this.value = value;
    }

    /** The version as sent on the wire, e.g. "38.1". */
    public String value() {
        return value;
    }

    public boolean isAtLeast(ApiVersion other) {
        return compareTo(other) >= 0;
    }

    @Override
    public String toString() {
        return value;
    }

    /** The version for a wire value such as "38.1"; IllegalArgumentException if there is none. */
    public static ApiVersion fromValue(String value) {
        for (ApiVersion version : values()) {
            if (version.value.equals(value)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown API version: " + value);
    }

    public static boolean isValidApiVersion(String value) {
        return Arrays.stream(values()).anyMatch(version -> version.value.equals(value));
    }

    /** The alpha (preview) API version that goes with the newest version, e.g. "38.1.0-alpha". */
    public static String getAlphaVersion() {
        return values()[values().length - 1].value + ".0-alpha";
    }
}
