package cz.fenvenia.proxy;

import static cz.fenvenia.proxy.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * Job 7: TLS ends at the proxy with the -s file, and the PEM checks that stop the start.
 */
class SslTest {

    /**
     * Shared by both tests; 2048-bit keys are slow enough to make once per class.
     */
    private static final KeyPair CA = keys();

    private static final KeyPair LEAF = keys();

    @Test
    void tlsIsEndedAndWhatIsInsideProxied() throws Exception {
        int couch = Fixture.couch();
        int ssl = Fixture.freePort();
        // The instance address carries the TLS port, so the Host header sent inside TLS must name
        // secure.example with that port.
        put(couch, "appserverpools", "ssl", "{\"servers\":[" + Fixture.server(Fixture.app("ssl1"), "ssl1", "UNIVERSAL") + "]}");
        put(couch, "instances", "ssl", "{\"addresses\":[\"secure.example:" + ssl + "\"],\"appServerPool\":\"ssl\"}");
        // Subject equals issuer, so cert() marks this one as a CA.
        X509Certificate ca = cert("CN=Test CA", CA.getPublic(), "CN=Test CA", CA.getPrivate(), 365);
        // the usual order: key, certificate, then the CA that signed it
        String pem = pem(LEAF.getPrivate(), cert("CN=secure.example", LEAF.getPublic(), "CN=Test CA", CA.getPrivate(), 365), ca);
        Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couch), "-l", "" + ssl, "-s", pem).await("\nOK");

        // An in-memory PKCS12 store holding only the test CA. The handshake succeeds only if the
        // proxy presents a chain ending at that CA. The client sends no certificate of its own,
        // since no key managers are given.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", ssl)) {
            // Connection: close lets transferTo end at end of stream instead of waiting for a
            // kept-alive connection.
            s.getOutputStream().write(("GET /s HTTP/1.1\r\nHost: secure.example:" + ssl + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            s.getInputStream().transferTo(in);
            assertTrue(in.toString(StandardCharsets.UTF_8).endsWith("ssl1 GET /s host=secure.example:" + ssl + "\n"), in.toString());
        }
    }

    @Test
    void pemFilesThatStopTheStart() throws Exception {
        X509Certificate ca = cert("CN=Test CA", CA.getPublic(), "CN=Test CA", CA.getPrivate(), 365);
        KeyPair other = keys();
        // A certificate with no private key.
        refused(pem(ca), "File must contain both private and public key");
        // With days = -1 the leaf is valid from two days ago until one day ago, so it is already
        // expired.
        refused(pem(LEAF.getPrivate(), cert("CN=old", LEAF.getPublic(), "CN=Test CA", CA.getPrivate(), -1), ca), "CN=old is expired");
        // Signed with a key that is not the CA's, so the CA certificate in the file cannot verify
        // it.
        refused(pem(LEAF.getPrivate(), cert("CN=stray", LEAF.getPublic(), "CN=Other CA", other.getPrivate(), 365), ca), "Broken certificate chain");
    }

    private static void refused(String pem, String message) throws Exception {
        // The PEM file is expected to be checked while the command line is parsed: the parse
        // failure line comes first, then the reason. The plain cloud.xml is never reached.
        Fixture.proxy(Map.of(), "-c", "cloud.xml", "-s", pem).await("Could not parse the command line.").await(message);
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate valid from two days ago until the given days from now; self-signed ones are CAs. */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, int days) throws Exception {
        long now = System.currentTimeMillis();
        // 24 × 60 × 60 × 1000 ms.
        long day = 86_400_000L;
        // The current time in ms doubles as the serial number.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
                new Date(now - 2 * day), new Date(now + days * day), new X500Name(subject), key);
        // Marked critical; cA is true only for self-signed subjects.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * Writes the objects in the order given and returns the path of the file.
     */
    private static String pem(Object... objects) throws Exception {
        Path file = Files.createTempFile("key-chain", ".pem");
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            for (Object o : objects) {
                w.writeObject(o);
            }
        }
        return file.toString();
    }
}
