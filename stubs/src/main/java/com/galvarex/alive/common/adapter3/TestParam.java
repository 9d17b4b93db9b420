/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.config.AdapterConfig;

/** What the host passes to a connection test; the adapter leaves its message in it. */
public class TestParam {
    private final AdapterConfig adapterConfig;
    private String localizedMsg;

    public TestParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfig getAdapterConfig() {
        return adapterConfig;
    }

    public void setLocalizedMsg(String localizedMsg) {
        this.localizedMsg = localizedMsg;
    }

    public String getLocalizedMsg() {
        return localizedMsg;
    }
}
