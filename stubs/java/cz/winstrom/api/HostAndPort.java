package cz.winstrom.api;

import cz.winstrom.service.WSBusinessException;

import java.util.Locale;

/**
 * Stand-in for the maker's host and port pair, parsed from "host:port". Two pairs are equal when
 * the hosts match ignoring case and the ports match.
 */
public final class HostAndPort {

    private final String host;

    private final int port;

    private HostAndPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static HostAndPort from(String text) throws WSBusinessException {
        int colon = (text == null) ? -1 : text.lastIndexOf(':');
        if (colon <= 0) {
            throw new WSBusinessException("Expected host:port, got " + text);
        }
        try {
            int port = Integer.parseInt(text.substring(colon + 1));
            if (port < 0 || port > 65535) {
                throw new WSBusinessException("Port out of range: " + text);
            }
            return new HostAndPort(text.substring(0, colon), port);
        } catch (NumberFormatException e) {
            throw new WSBusinessException("Expected host:port, got " + text);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAndPort)) {
            return false;
        }
        HostAndPort other = (HostAndPort) o;
        return port == other.port && host.equalsIgnoreCase(other.host);
    }

    @Override
    public int hashCode() {
        return host.toLowerCase(Locale.ROOT).hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
