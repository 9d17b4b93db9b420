package com.galvarex.adapter3.vcloud.sdk;

/**
 * Checked failure of a cloud-director operation (login, settings, event reads).
 */
public class VCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public VCloudException(String message) {
        super(message);
    }
}
