package cz.winstrom.net.server.services.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.ektorp.support.CouchDbDocument;

/**
 * Stand-in for the maker's cloud instance, a document of the CouchDB database instances: the
 * addresses ("host:port") it answers on, its application server pool and whether it is blocked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstanceInfo extends CouchDbDocument {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private List<String> addresses;

    @JsonProperty
    private String appServerPool;

    @JsonProperty
    private Boolean blocked;

    public List<String> getAddresses() {
        return addresses;
    }

    public String getAppServerPool() {
        return appServerPool;
    }

    public Boolean isBlocked() {
        return blocked;
    }
}
