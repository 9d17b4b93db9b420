/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;

public class VimObjectRefType {
    private String vimObjectType, moRef;
    private ReferenceType vimServerRef;

    public String getVimObjectType() { return vimObjectType; }
    public String getMoRef() { return moRef; }
    public ReferenceType getVimServerRef() { return vimServerRef; }
}
