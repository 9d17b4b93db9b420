/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** The answer to a session validation: the session's details, or a failure. */
public class VcdSessionValidationResponse extends VcdCommunicationResponse {
    private VcdUserSessionDetails vcdUserSessionDetails;

    public VcdSessionValidationResponse() {
    }

    public VcdSessionValidationResponse(VcdExceptionTypes exceptionType, String message) {
        super(exceptionType, message);
    }

    public VcdUserSessionDetails getVcdUserSessionDetails() {
        return vcdUserSessionDetails;
    }

    public void setVcdUserSessionDetails(VcdUserSessionDetails vcdUserSessionDetails) {
        this.vcdUserSessionDetails = vcdUserSessionDetails;
    }

    @Override
    public String toString() {
        return super.toString() + (vcdUserSessionDetails == null ? "" : " " + vcdUserSessionDetails);
    }
}
