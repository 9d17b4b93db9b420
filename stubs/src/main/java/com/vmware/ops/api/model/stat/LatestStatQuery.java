/* Stand-in for the host platform's REST client (not served): asks for the latest values of stats of resources. */
package com.vmware.ops.api.model.stat;

import java.util.UUID;

public class LatestStatQuery {

    private UUID[] resourceId;
    private String[] statKey;
    private boolean currentOnly;

    public UUID[] getResourceId() {
        return resourceId;
    }

    public void setResourceId(UUID[] resourceId) {
        this.resourceId = resourceId;
    }

    public String[] getStatKey() {
        return statKey;
    }

    /** Null or empty: all stats. A key without instance names ("diskspace|perDsUsed") also matches its
        instanced stats ("diskspace:1234|perDsUsed"). */
    public void setStatKey(String[] statKey) {
        this.statKey = statKey;
    }

    /** The host registry keeps only the latest values, so this changes nothing. */
    public void setCurrentOnly(boolean currentOnly) {
        this.currentOnly = currentOnly;
    }
}
