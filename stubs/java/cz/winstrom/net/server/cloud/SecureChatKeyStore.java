package cz.winstrom.net.server.cloud;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's holder of the proxy's TLS material: the load balancer's key store (key
 * and chain served on the SSL port) and the certificate stored in CouchDB.
 */
public final class SecureChatKeyStore {

    /** Password of the load balancer's key store and of its key entry. */
    public static final char[] LOADBAL_KEY_STORE_PASSWORD = "loadbal".toCharArray();

    private static volatile KeyStore loadbalKeyStore;

    private static volatile X509Certificate certificate;

    private SecureChatKeyStore() {
    }

    public static void setLoadbalKeyStore(KeyStore keyStore) {
        loadbalKeyStore = keyStore;
    }

    /**
     * Null until set.
     */
    public static KeyStore getLoadbalKeyStore() {
        return loadbalKeyStore;
    }

    public static void setCertificate(X509Certificate cert) {
        certificate = cert;
    }

    /**
     * The certificate stored in CouchDB; null when there is none.
     */
    public static X509Certificate getCertificate() {
        return certificate;
    }
}
