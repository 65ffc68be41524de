package org.littleshoot.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for LittleProxy's NetworkUtils, holding only the local host lookup.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
