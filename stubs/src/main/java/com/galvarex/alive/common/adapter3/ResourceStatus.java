/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.util.CommonConstants.ResourceStatusEnum;

/** The status an adapter reported for one resource: status, message, time. Down when set down. */
public class ResourceStatus {
    private final ResourceKey resourceKey;
    private ResourceStatusEnum status;
    private String message;
    private long time;

    public ResourceStatus(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    public void set(ResourceStatusEnum status, String message, long time) {
        this.status = status;
        this.message = message;
        this.time = time;
    }

    public boolean isDown() {
        return status == ResourceStatusEnum.RESOURCE_STATUS_DOWN;
    }

    @Override
    public String toString() {
        return (resourceKey == null ? "" : resourceKey.getResourceName() + ": ") + status
                + (message == null ? "" : " (" + message + ")");
    }
}
