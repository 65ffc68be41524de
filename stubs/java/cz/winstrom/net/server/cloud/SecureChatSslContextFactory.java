package cz.winstrom.net.server.cloud;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's TLS context factory, built on {@link SecureChatKeyStore}. Failures come
 * as unchecked exceptions.
 */
public final class SecureChatSslContextFactory {

    private static KeyStore serverKeyStore;

    private static SSLContext serverContext;

    private SecureChatSslContextFactory() {
    }

    /**
     * A TLS context serving the key of the load balancer's key store, made once for each key store
     * set, as it is asked for on every TLS connection.
     *
     * @throws IllegalStateException when no key store is set
     */
    public static synchronized SSLContext getServerContext() {
        KeyStore keyStore = SecureChatKeyStore.getLoadbalKeyStore();
        if (keyStore == null) {
            throw new IllegalStateException("No load balancer key store set");
        }
        if (keyStore == serverKeyStore) {
            return serverContext;
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, SecureChatKeyStore.LOADBAL_KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverKeyStore = keyStore;
            serverContext = context;
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the server TLS context", e);
        }
    }

    /**
     * A new client TLS context that, when trustCertificate and a stored certificate is set, trusts
     * only that certificate; otherwise the JVM's default trust.
     */
    public static SSLContext getClientContext(boolean trustCertificate) {
        X509Certificate certificate = SecureChatKeyStore.getCertificate();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (trustCertificate && certificate != null) {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("certificate", certificate);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                context.init(null, tmf.getTrustManagers(), null);
            } else {
                context.init(null, null, null);
            }
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot create the client TLS context", e);
        }
    }
}
