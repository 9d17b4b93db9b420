/* Stand-in for the host platform's REST client (not served): a credential instance and its fields. */
package com.vmware.ops.api.model.credential;

import java.util.List;
import java.util.UUID;

import com.vmware.ops.api.model.common.NameValuePair;

public class CredentialInstance {

    private final UUID id;
    private final List<NameValuePair> fields;

    public CredentialInstance(UUID id, List<NameValuePair> fields) {
        this.id = id;
        this.fields = List.copyOf(fields);
    }

    public UUID getId() {
        return id;
    }

    public List<NameValuePair> getFields() {
        return fields;
    }
}
