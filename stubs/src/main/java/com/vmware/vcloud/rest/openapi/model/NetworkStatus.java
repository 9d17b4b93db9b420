/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

public enum NetworkStatus {
    PENDING, CONFIGURING, REALIZED, REALIZED_WITH_WARNINGS, REALIZATION_FAILED, UNKNOWN
}
