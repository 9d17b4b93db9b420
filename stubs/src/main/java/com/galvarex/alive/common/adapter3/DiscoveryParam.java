/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.AdapterConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;

/** What the host passes to a discovery. */
public class DiscoveryParam {
    private final AdapterConfig adapterConfig;

    public DiscoveryParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public ResourceConfig getAdapterInstResource() {
        return adapterConfig.getAdapterInstResource();
    }
}
