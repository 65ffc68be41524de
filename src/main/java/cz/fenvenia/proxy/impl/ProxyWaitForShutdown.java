/*
 * Polls whether shutdown can finish. When both the client and outgoing groups are empty, it closes
 * the client group and exits through ProxyShutdownFutureListener once that close completes.
 * Otherwise it prints how many client channels remain and waits for the next run.
 */
package cz.fenvenia.proxy.impl;

import java.util.TimerTask;

import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyWaitForShutdown extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyWaitForShutdown.class);

    private final ChannelGroup all;

    private final ChannelGroup allOutgoing;

    public ProxyWaitForShutdown(ChannelGroup all, ChannelGroup allOutgoing) {
        this.all = all;
        this.allOutgoing = allOutgoing;
    }

    @Override
    public void run() {
        try {
            if (all.isEmpty() && allOutgoing.isEmpty()) {
                ChannelGroupFuture cgf = all.close();
                cgf.addListener(new ProxyShutdownFutureListener());
            } else {
                System.err.println("Still alive - waiting for close "+all.size());
            }
        } catch (Throwable e) {
            LOG.error("Got exception", e);
        }
    }

}
