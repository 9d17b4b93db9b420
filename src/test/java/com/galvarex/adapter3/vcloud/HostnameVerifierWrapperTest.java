package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class HostnameVerifierWrapperTest {

    @Test
    void certificateNameCheckIsNotImplemented() {
        HostnameVerifierWrapper wrapper = new HostnameVerifierWrapper((host, session) -> true);
        assertThrows(SSLException.class, () -> wrapper.verify("localhost", new String[] {"localhost"}, new String[0]));
    }
}
