package cz.winstrom.net.server;

import cz.winstrom.api.HostAndPort;

/**
 * Stand-in for the maker's per-thread record of the host and port being served.
 */
public final class CurrentHostAndPort {

    private static final ThreadLocal<HostAndPort> CURRENT = new ThreadLocal<>();

    private CurrentHostAndPort() {
    }

    public static void set(HostAndPort hostAndPort) {
        CURRENT.set(hostAndPort);
    }
}
