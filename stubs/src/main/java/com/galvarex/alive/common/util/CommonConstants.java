/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.util;

/** Host constants. */
public final class CommonConstants {

    private CommonConstants() {
    }

    /** Status an adapter reports for a resource. */
    public enum ResourceStatusEnum {
        RESOURCE_STATUS_DATA_RECEIVING,
        RESOURCE_STATUS_ERROR,
        RESOURCE_STATUS_DOWN
    }
}
