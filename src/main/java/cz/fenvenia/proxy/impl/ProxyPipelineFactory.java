/*
 * Builds a new handler chain for each accepted client connection. A byte counter comes first, then
 * a read timeout, then the protocol detector. The detector receives the shared timer and the
 * client socket factory used for outgoing connections.
 */
package cz.fenvenia.proxy.impl;

import cz.fenvenia.proxy.FenveNiaProxy;
import cz.fenvenia.proxy.netty.ByteCounterHandler;
import cz.fenvenia.proxy.netty.ProtocolDetector;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.Timer;

/**
 * Pipe pro detektor protokolu.
 *
 *
 */
public class ProxyPipelineFactory implements ChannelPipelineFactory {

    private Timer timer;

    private ClientSocketChannelFactory cf;

    public ProxyPipelineFactory(Timer timer, ClientSocketChannelFactory cf) {
        this.timer = timer;
        this.cf = cf;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Every call creates new handler instances, so no handler state is shared between
        // connections. The timeout handler raises a read timeout when the client sends nothing for
        // CLIENT_REQUEST_READ_TIMEOUT.
        return Channels.pipeline(
                new ByteCounterHandler(),
                new ReadTimeoutHandler(timer, FenveNiaProxy.CLIENT_REQUEST_READ_TIMEOUT),
                new ProtocolDetector(cf, timer));
    }

}
