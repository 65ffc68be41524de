/*
 * Starts shutdown by closing the shared asynchronous HTTP client and scheduling a forced close of
 * all channel groups 6000 ms later. It then releases the Netty resources of the server bootstrap
 * and the client factory. The channel groups are only handed on to ProxyShutdownTimerTask, which
 * closes them and exits the process.
 */
package cz.fenvenia.proxy.impl;

import cz.winstrom.net.server.brotherdiscovery.ConnectorImpl;

import java.io.IOException;
import java.util.Timer;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Korektne ukonci chod serveru.
 *
 *
 */
public class ProxyShutdown implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyShutdown.class);

    private final ChannelGroup allListening;

    private final ChannelGroup all;

    private final ChannelGroup allOutgoing;

    private final ServerBootstrap sb;

    private final ClientSocketChannelFactory cf;

    public ProxyShutdown(ChannelGroup allListening, ChannelGroup all, ChannelGroup allOutgoing,
            ServerBootstrap sb, ClientSocketChannelFactory cf) {
        this.allListening = allListening;
        this.all = all;
        this.allOutgoing = allOutgoing;
        this.sb = sb;
        this.cf = cf;
    }

    @Override
    public void run() {
        System.err.println("Shuting down");
        // A failure to close the HTTP client is only logged, so the rest of shutdown still runs.
        try {
            ConnectorImpl.ASYNC_HTTP_CLIENT.close();
        } catch (IOException ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
        // A java.util.Timer created this way runs on a non-daemon thread, so the JVM stays alive
        // until the task calls System.exit.
        Timer timer = new Timer();
        timer.schedule(new ProxyShutdownTimerTask(allListening, all, allOutgoing), 6000);
        // Releasing external resources can block while Netty executors stop, but the timer already
        // scheduled fires regardless and forces the exit.
        sb.releaseExternalResources();
        cf.releaseExternalResources();
    }
}
