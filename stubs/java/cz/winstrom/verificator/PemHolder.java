package cz.winstrom.verificator;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Stand-in for the maker's PEM file reader: the first key pair and all X.509 certificates of a PEM
 * text, in file order. Keys may be traditional ("BEGIN RSA PRIVATE KEY" and the like) or PKCS#8
 * ("BEGIN PRIVATE KEY"); for a PKCS#8 key only RSA gets its public key, derived from the private
 * one. Other PEM objects are skipped.
 */
public final class PemHolder {

    private final KeyPair keyPair;

    private final List<X509Certificate> certificates;

    private PemHolder(KeyPair keyPair, List<X509Certificate> certificates) {
        this.keyPair = keyPair;
        this.certificates = Collections.unmodifiableList(certificates);
    }

    /**
     * Text without PEM objects gives an empty holder.
     */
    public static PemHolder load(String pemText) throws IOException, GeneralSecurityException {
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
        KeyPair keyPair = null;
        List<X509Certificate> certificates = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new StringReader(pemText))) {
            for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                if (o instanceof X509CertificateHolder) {
                    certificates.add(certConverter.getCertificate((X509CertificateHolder) o));
                } else if (keyPair == null && o instanceof PEMKeyPair) {
                    keyPair = keyConverter.getKeyPair((PEMKeyPair) o);
                } else if (keyPair == null && o instanceof PrivateKeyInfo) {
                    PrivateKey key = keyConverter.getPrivateKey((PrivateKeyInfo) o);
                    keyPair = new KeyPair(publicKeyOf(key), key);
                }
            }
        }
        return new PemHolder(keyPair, certificates);
    }

    private static PublicKey publicKeyOf(PrivateKey key) throws GeneralSecurityException {
        if (!(key instanceof RSAPrivateCrtKey)) {
            return null;
        }
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
    }

    public boolean hasPrivateKey() {
        return keyPair != null;
    }

    public boolean hasCertificates() {
        return !certificates.isEmpty();
    }

    /**
     * Null when the text holds no private key.
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }
}
