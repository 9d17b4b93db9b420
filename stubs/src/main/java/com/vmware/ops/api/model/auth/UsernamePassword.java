/* Stand-in for the host platform's REST client (not served): user credentials for logging in to the host. */
package com.vmware.ops.api.model.auth;

public class UsernamePassword {

    private String username;
    private String password;

    public UsernamePassword() {
    }

    public UsernamePassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
