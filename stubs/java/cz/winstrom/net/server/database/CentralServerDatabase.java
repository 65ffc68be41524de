package cz.winstrom.net.server.database;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the maker's central server database.
 */
public interface CentralServerDatabase {

    /**
     * The stored certificate; when there is none, null if nullWhenMissing, else ektorp's
     * DocumentNotFoundException.
     */
    X509Certificate getCertificate(boolean nullWhenMissing);
}
