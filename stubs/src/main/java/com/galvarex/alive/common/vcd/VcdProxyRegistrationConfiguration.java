/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

import java.util.List;

/** The external endpoints (with their API filters) to set up in cloud director for the UI plugin. */
public class VcdProxyRegistrationConfiguration {

    /** One external endpoint; apiFilters are URL patterns, urlScope the filters' scope. */
    public static class ExternalEndpoint {
        private final String name;
        private final String vendor;
        private final String version;
        private final String rootUrl;
        private final String description;
        private final String urlScope;
        private final List<String> apiFilters;

        public ExternalEndpoint(String name, String vendor, String version, String rootUrl, String description,
                String urlScope, List<String> apiFilters) {
            this.name = name;
            this.vendor = vendor;
            this.version = version;
            this.rootUrl = rootUrl;
            this.description = description;
            this.urlScope = urlScope;
            this.apiFilters = List.copyOf(apiFilters);
        }

        public String getName() {
            return name;
        }

        public String getVendor() {
            return vendor;
        }

        public String getVersion() {
            return version;
        }

        public String getRootUrl() {
            return rootUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getUrlScope() {
            return urlScope;
        }

        public List<String> getApiFilters() {
            return apiFilters;
        }
    }

    private final List<ExternalEndpoint> externalEndpoints;

    public VcdProxyRegistrationConfiguration(List<ExternalEndpoint> externalEndpoints) {
        this.externalEndpoints = List.copyOf(externalEndpoints);
    }

    public List<ExternalEndpoint> getExternalEndpoints() {
        return externalEndpoints;
    }
}
