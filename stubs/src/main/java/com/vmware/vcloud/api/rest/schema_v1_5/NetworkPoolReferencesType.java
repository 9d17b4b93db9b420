/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class NetworkPoolReferencesType {
    private List<ReferenceType> networkPoolReference = new ArrayList<>();

    public List<ReferenceType> getNetworkPoolReference() { return networkPoolReference; }
}
