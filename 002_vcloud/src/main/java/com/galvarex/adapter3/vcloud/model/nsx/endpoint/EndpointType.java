/*
 * Lists the endpoint kinds that Endpoint subclasses report from getType.
 */
package com.galvarex.adapter3.vcloud.model.nsx.endpoint;

/**
 * Endpoint type
 *
 */
public enum EndpointType {
    NSX, NSXT
}
