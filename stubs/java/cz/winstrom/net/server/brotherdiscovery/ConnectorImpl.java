package cz.winstrom.net.server.brotherdiscovery;

import io.netty.util.HashedWheelTimer;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ThreadFactory;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;

/**
 * Stand-in for the maker's server-to-server connector; only its shared HTTP client is used. All of
 * the client's threads are daemons, so it never keeps the JVM alive.
 */
public final class ConnectorImpl {

    private static final ThreadFactory DAEMON_THREADS = new DefaultThreadFactory("async-http-client", true);

    public static final AsyncHttpClient ASYNC_HTTP_CLIENT = Dsl.asyncHttpClient(Dsl.config()
            .setThreadFactory(DAEMON_THREADS)
            .setNettyTimer(new HashedWheelTimer(DAEMON_THREADS)));

    private ConnectorImpl() {
    }
}
