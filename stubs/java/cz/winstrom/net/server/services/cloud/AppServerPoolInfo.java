package cz.winstrom.net.server.services.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.ektorp.support.CouchDbDocument;

/**
 * Stand-in for the maker's application server pool, a document of the CouchDB database
 * appserverpools: its servers and the pool to fall back to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppServerPoolInfo extends CouchDbDocument {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String fallbackAppPoolId;

    @JsonProperty
    private AppServerInfo[] servers;

    public String getFallbackAppPoolId() {
        return fallbackAppPoolId;
    }

    public AppServerInfo[] getServers() {
        return servers;
    }
}
