/*
 * Singleton X509ExtendedTrustManager. All six checks share identical empty bodies: the plain,
 * Socket-bound and SSLEngine-bound forms, for both client and server.
 */
package unnamed;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/** Accepts every certificate chain without checking it. */
public final class TrustAllManager extends X509ExtendedTrustManager {

    public static final TrustAllManager INSTANCE;

    private TrustAllManager() {
    }

    /**
     * With an empty body no CertificateException is thrown, whatever the chain or authType,
     * including null.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Same outcome for the socket and engine overloads: the connection object is ignored.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array is returned on each call, so no issuers are advertised and callers
        // share no array.
        return new X509Certificate[0];
    }

    static {
        INSTANCE = new TrustAllManager();
    }
}
