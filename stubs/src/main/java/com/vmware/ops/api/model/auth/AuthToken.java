/* Stand-in for the host platform's REST client (not served): a session token issued by the host. */
package com.vmware.ops.api.model.auth;

public class AuthToken {

    private final String token;
    private final long validity;

    public AuthToken(String token, long validity) {
        this.token = token;
        this.validity = validity;
    }

    public String getToken() {
        return token;
    }

    /** Expiry time of the token, in epoch milliseconds. */
    public long getValidity() {
        return validity;
    }
}
