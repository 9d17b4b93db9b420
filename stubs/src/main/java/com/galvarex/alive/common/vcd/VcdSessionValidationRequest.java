/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** Check a cloud-director session and return who it belongs to. */
public class VcdSessionValidationRequest extends VcdCommunicationRequest {
    private final String sessionId;

    public VcdSessionValidationRequest(String sessionId) {
        super(RequestType.VALIDATE_SESSION, null, null);
        this.sessionId = sessionId;
    }

    /** The session's token. */
    public String getSessionId() {
        return sessionId;
    }
}
