/* Stand-in for the host platform's REST client (not served): a credential instance and its fields. */
package com.vmware.ops.api.model.credential;

import java.util.List;

import com.vmware.ops.api.model.common.NameValuePair;

public class CredentialInstance {

    private final List<NameValuePair> fields;

    public CredentialInstance(List<NameValuePair> fields) {
        this.fields = List.copyOf(fields);
    }

    public List<NameValuePair> getFields() {
        return fields;
    }
}
