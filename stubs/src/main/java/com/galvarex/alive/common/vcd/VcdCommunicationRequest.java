/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** A UI-plugin request from the host, with the cloud-director user to act as (may be null). */
public class VcdCommunicationRequest {

    public enum RequestType {
        REGISTER,
        UNREGISTER,
        VALIDATE_SESSION
    }

    private final RequestType requestType;
    private final String vcdUserName;
    private final String vcdPassword;

    public VcdCommunicationRequest(RequestType requestType, String vcdUserName, String vcdPassword) {
        this.requestType = requestType;
        this.vcdUserName = vcdUserName;
        this.vcdPassword = vcdPassword;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getVcdUserName() {
        return vcdUserName;
    }

    public String getVcdPassword() {
        return vcdPassword;
    }
}
