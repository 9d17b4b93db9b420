/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

/** The cloud director answered with an HTTP error status (4xx/5xx); the message is the server's. */
public class VcdErrorException extends RuntimeException {

    private final int httpStatusCode;

    public VcdErrorException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
