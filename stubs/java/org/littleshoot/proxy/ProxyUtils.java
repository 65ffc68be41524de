package org.littleshoot.proxy;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for LittleProxy's ProxyUtils, holding only the TLS protocol listing the proxy shows (a
 * method no published LittleProxy has).
 */
public final class ProxyUtils {

    private ProxyUtils() {
    }

    /**
     * The protocols the JVM's default SSLContext supports, like TLSv1.3 and TLSv1.2.
     */
    public static String[] getSupportedSSLTLSAlgorithms() {
        try {
            return SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
