package cz.winstrom.api;

import java.util.Properties;

/**
 * Stand-in for the maker's cloud configuration: where the CouchDB holding the cloud data listens.
 */
public final class CloudConfig {

    private final String couchdbHost;

    private final int couchdbPort;

    private final boolean couchdbUseSsl;

    private CloudConfig(String couchdbHost, int couchdbPort, boolean couchdbUseSsl) {
        this.couchdbHost = couchdbHost;
        this.couchdbPort = couchdbPort;
        this.couchdbUseSsl = couchdbUseSsl;
    }

    /**
     * Reads the cloud.couchdb.* keys of props, falling back to defaults; null when no host is set.
     */
    public static CloudConfig create(Properties props, Properties defaults) {
        Properties p = new Properties(defaults);
        p.putAll(props);
        String host = p.getProperty("cloud.couchdb.host");
        if (host == null) {
            return null;
        }
        return new CloudConfig(host, Integer.parseInt(p.getProperty("cloud.couchdb.port", "5984").trim()),
                Boolean.parseBoolean(p.getProperty("cloud.couchdb.ssl", "false").trim()));
    }

    public String getCouchdbHost() {
        return couchdbHost;
    }

    public int getCouchdbPort() {
        return couchdbPort;
    }

    public boolean isCouchdbUseSsl() {
        return couchdbUseSsl;
    }
}
