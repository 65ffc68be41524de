package cz.winstrom.net.server.cloud;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's TLS context factory, built on {@link SecureChatKeyStore}. Each call
 * makes a new context; failures come as unchecked exceptions.
 */
public final class SecureChatSslContextFactory {

    private SecureChatSslContextFactory() {
    }

    /**
     * A TLS context serving the key of the load balancer's key store.
     *
     * @throws IllegalStateException when no key store is set
     */
    public static SSLContext getServerContext() {
        KeyStore keyStore = SecureChatKeyStore.getLoadbalKeyStore();
        if (keyStore == null) {
            throw new IllegalStateException("No load balancer key store set");
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, SecureChatKeyStore.LOADBAL_KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the server TLS context", e);
        }
    }

    /**
     * A client TLS context that, when trustCertificate and a stored certificate is set, trusts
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
