/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.config;

/** What the host configures an adapter instance with: its instance resource and the host API credentials. */
public class AdapterConfig {
    private final ResourceConfig adapterInstResource;
    private final AdapterCredentialConfig adapterCredentials;

    public AdapterConfig(ResourceConfig adapterInstResource, AdapterCredentialConfig adapterCredentials) {
        this.adapterInstResource = adapterInstResource;
        this.adapterCredentials = adapterCredentials;
    }

    public ResourceConfig getAdapterInstResource() {
        return adapterInstResource;
    }

    public AdapterCredentialConfig getAdapterCredentials() {
        return adapterCredentials;
    }
}
