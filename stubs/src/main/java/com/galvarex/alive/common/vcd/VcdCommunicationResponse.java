/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** The answer to a UI-plugin request: success (no message), or a failure message with an optional type. */
public class VcdCommunicationResponse {
    private final VcdExceptionTypes exceptionType;
    private final String message;
    private String vcdUuid;

    /** Success. */
    public VcdCommunicationResponse() {
        this(null, null);
    }

    /** Failure. */
    public VcdCommunicationResponse(String message) {
        this(null, message);
    }

    /** Failure of a known type. */
    public VcdCommunicationResponse(VcdExceptionTypes exceptionType, String message) {
        this.exceptionType = exceptionType;
        this.message = message;
    }

    public boolean isSuccess() {
        return exceptionType == null && message == null;
    }

    public VcdExceptionTypes getExceptionType() {
        return exceptionType;
    }

    public void setVcdUuid(String vcdUuid) {
        this.vcdUuid = vcdUuid;
    }

    @Override
    public String toString() {
        return isSuccess() ? "success" + (vcdUuid == null ? "" : " (vcd " + vcdUuid + ")")
                : "failure " + (exceptionType == null ? "" : exceptionType + " ") + message;
    }
}
