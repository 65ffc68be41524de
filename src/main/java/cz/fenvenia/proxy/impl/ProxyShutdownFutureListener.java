/*
 * Ends the process with status 0 when a channel group close completes, without checking whether
 * every channel closed successfully.
 */
package cz.fenvenia.proxy.impl;

import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.ChannelGroupFutureListener;

public class ProxyShutdownFutureListener implements ChannelGroupFutureListener {

    @Override
    public void operationComplete(ChannelGroupFuture future) throws Exception {
        System.exit(0);
    }

}
