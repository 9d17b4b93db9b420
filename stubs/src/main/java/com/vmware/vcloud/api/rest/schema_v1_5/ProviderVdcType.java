/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimObjectRefType;

import java.util.ArrayList;
import java.util.List;

public class ProviderVdcType {
    private AvailableNetworksType availableNetworks;
    private NetworkPoolReferencesType networkPoolReferences;
    private List<VimObjectRefType> dataStoreRefs = new ArrayList<>();

    public AvailableNetworksType getAvailableNetworks() { return availableNetworks; }
    public NetworkPoolReferencesType getNetworkPoolReferences() { return networkPoolReferences; }
    /** The vCenter datastores backing this provider VDC. */
    public List<VimObjectRefType> getDataStoreRefs() { return dataStoreRefs; }
}
