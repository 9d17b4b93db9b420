/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

/** Credentials a {@link VcdClient} logs in with. */
public interface ClientCredentials {

    /** The value of the Authorization header sent to the sessions endpoint. */
    String getAuthorizationHeader();
}
