/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.version;

import java.util.List;

/**
 * Cloud director API versions, oldest first (the order {@link #isAtLeast} compares by). A class rather than an
 * enum: the adapter looks versions up with {@code valueOf("38.1")}, by wire value.
 */
public final class ApiVersion implements Comparable<ApiVersion> {
    public static final ApiVersion VERSION_33_0 = new ApiVersion("33.0");
    public static final ApiVersion VERSION_34_0 = new ApiVersion("34.0");
    public static final ApiVersion VERSION_35_0 = new ApiVersion("35.0");
    public static final ApiVersion VERSION_35_2 = new ApiVersion("35.2");
    public static final ApiVersion VERSION_36_0 = new ApiVersion("36.0");
    public static final ApiVersion VERSION_36_1 = new ApiVersion("36.1");
    public static final ApiVersion VERSION_36_2 = new ApiVersion("36.2");
    public static final ApiVersion VERSION_36_3 = new ApiVersion("36.3");
    public static final ApiVersion VERSION_37_0 = new ApiVersion("37.0");
    public static final ApiVersion VERSION_38_0 = new ApiVersion("38.0");
    public static final ApiVersion VERSION_38_1 = new ApiVersion("38.1");

    private static final List<ApiVersion> ALL = List.of(VERSION_33_0, VERSION_34_0, VERSION_35_0, VERSION_35_2,
            VERSION_36_0, VERSION_36_1, VERSION_36_2, VERSION_36_3, VERSION_37_0, VERSION_38_0, VERSION_38_1);

    private final String value;

    private ApiVersion(String value) {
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
    public int compareTo(ApiVersion other) {
        return Integer.compare(ALL.indexOf(this), ALL.indexOf(other));
    }

    @Override
    public String toString() {
        return value;
    }

    /** The version for a wire value such as "38.1"; IllegalArgumentException if there is none. */
    public static ApiVersion fromValue(String value) {
        for (ApiVersion version : ALL) {
            if (version.value.equals(value)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown API version: " + value);
    }

    public static ApiVersion valueOf(String value) {
        return fromValue(value);
    }

    public static boolean isValidApiVersion(String value) {
        return ALL.stream().anyMatch(version -> version.value.equals(value));
    }

    /** The alpha (preview) API version that goes with the newest version, e.g. "38.1.0-alpha". */
    public static String getAlphaVersion() {
        return ALL.get(ALL.size() - 1).value + ".0-alpha";
    }
}
