/*
 * Checked adapter exception that carries only a message and no cause.
 */
package com.galvarex.adapter3.vcloud.exceptions;

public class VCloudAdapterException extends Exception {
    private static final long serialVersionUID = 1L;

    public VCloudAdapterException(String s) {
        super(s);
    }
}
