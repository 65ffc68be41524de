package cz.winstrom.net.server.services.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.server.cloud.AppServerRole;
import cz.winstrom.service.WSBusinessException;

/**
 * Stand-in for the maker's application server entry of a pool document: address ("host:port"),
 * name, role and whether the proxy ignores it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppServerInfo {

    @JsonProperty
    private String server;

    @JsonProperty
    private String name;

    @JsonProperty
    private AppServerRole role;

    @JsonProperty
    private boolean ignore;

    public String getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public AppServerRole getRole() {
        return role;
    }

    public boolean getIgnore() {
        return ignore;
    }

    /**
     * The server address parsed; IllegalArgumentException when it is not "host:port".
     */
    public HostAndPort getHostAndPort() {
        try {
            return HostAndPort.from(server);
        } catch (WSBusinessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
