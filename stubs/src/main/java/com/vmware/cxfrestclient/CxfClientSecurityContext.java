/* Stand-in for the host platform's REST client (not served): the TLS settings a client uses for HTTPS,
   written from the adapter's calls (VCloudAdapter, Test, TestFilter). */
package com.vmware.cxfrestclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket factory for HTTPS plus whether the server host name check is switched off.
 * The boolean of both factory methods is {@code disableCnCheck}: when false (as every caller passes)
 * the server certificate must name the host connected to (JDK default host name verifier);
 * when true any host name is accepted.
 */
public class CxfClientSecurityContext {

    private final SSLSocketFactory sslSocketFactory;
    private final boolean disableCnCheck;

    private CxfClientSecurityContext(SSLSocketFactory sslSocketFactory, boolean disableCnCheck) {
        this.sslSocketFactory = sslSocketFactory;
        this.disableCnCheck = disableCnCheck;
    }

    /** Uses the given socket factory as is. */
    public static CxfClientSecurityContext getCxfClientSecurityContext(SSLSocketFactory sslSocketFactory,
            boolean disableCnCheck) {
        return new CxfClientSecurityContext(sslSocketFactory, disableCnCheck);
    }

    /**
     * Builds an SSLContext that trusts the certificates in {@code trustStore} (null: the JDK's default
     * trust store) and presents the keys of {@code keyStore} (null: none).
     *
     * @param protocol SSLContext protocol, null for "TLS"
     */
    public static CxfClientSecurityContext getCxfClientSecurityContext(KeyStore keyStore, char[] keyPassword,
            KeyStore trustStore, String protocol, boolean disableCnCheck) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        KeyManagerFactory kmf = null;
        if (keyStore != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);
        }
        SSLContext context = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return new CxfClientSecurityContext(context.getSocketFactory(), disableCnCheck);
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /** The host name verifier to use with {@link #getSslSocketFactory()}. */
    public HostnameVerifier getHostnameVerifier() {
        return disableCnCheck ? (host, session) -> true : HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
