/*
 * Adapts a standard JSSE HostnameVerifier to the Apache HttpClient X509HostnameVerifier interface.
 * The session and socket checks delegate to the wrapped verifier; the socket check reads the
 * socket's session and turns a false answer into an SSLException.
 */
package com.galvarex.adapter3.vcloud;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class HostnameVerifierWrapper implements X509HostnameVerifier {
    
    private HostnameVerifier hostnameVerifier;

    public HostnameVerifierWrapper(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public boolean verify(String hostname, SSLSession session) {
        return hostnameVerifier.verify(hostname, session);
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        if (!verify(host, ssl.getSession())) {
            throw new SSLException("Certificate not verified for host " + host + ".");
        }
    }

    /**
     * The name-list and certificate forms do not delegate and always throw SSLException.
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        throw new SSLException("Not Implemented");
    }

    @Override
    public void verify(String host, X509Certificate certificate) throws SSLException {
        throw new SSLException("Not Implemented");
    }

}
