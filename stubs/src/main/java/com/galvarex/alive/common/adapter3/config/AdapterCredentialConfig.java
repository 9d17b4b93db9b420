/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.config;

/** The host's own REST API user and password, given to the adapter. */
public class AdapterCredentialConfig {
    private final String userName;
    private final String password;

    public AdapterCredentialConfig(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
