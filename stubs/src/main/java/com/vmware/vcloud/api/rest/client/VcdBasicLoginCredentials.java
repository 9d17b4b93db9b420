/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** User name in the form "user@org" and password, sent as HTTP Basic authentication. */
public class VcdBasicLoginCredentials implements ClientCredentials {

    private final String userName;
    private final String password;

    public VcdBasicLoginCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getAuthorizationHeader() {
        String pair = userName + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
