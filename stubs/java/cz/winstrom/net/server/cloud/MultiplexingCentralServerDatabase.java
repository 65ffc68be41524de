package cz.winstrom.net.server.cloud;

import com.fasterxml.jackson.databind.JsonNode;

import cz.winstrom.net.server.database.CentralServerDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.ektorp.CouchDbConnector;

/**
 * Stand-in for the maker's central server database over the CouchDB database central: the
 * documents firewall and certificate (field pem).
 */
public class MultiplexingCentralServerDatabase implements CentralServerDatabase {

    private final CouchDbConnector db;

    public MultiplexingCentralServerDatabase(CouchDbConnector db) {
        this.db = db;
    }

    /**
     * Ektorp's DocumentNotFoundException when there is no firewall.
     */
    public CouchFirewall getFirewall() {
        return db.get(CouchFirewall.class, "firewall");
    }

    @Override
    public X509Certificate getCertificate(boolean nullWhenMissing) {
        JsonNode doc = nullWhenMissing ? db.find(JsonNode.class, "certificate") : db.get(JsonNode.class, "certificate");
        if (doc == null) {
            return null;
        }
        try {
            byte[] pem = doc.path("pem").asText().getBytes(StandardCharsets.US_ASCII);
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
        } catch (CertificateException e) {
            throw new IllegalStateException("Bad certificate document", e);
        }
    }
}
