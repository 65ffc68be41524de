package cz.fenvenia.proxy.netty;

import cz.fenvenia.proxy.FenveNiaProxy;
import cz.fenvenia.proxy.monitor.ByteCounterMonitor;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * Pocita prijate a odeslane bajty jednoho prichoziho spojeni.
 *
 * The first handler of every accepted channel: it adds the channel to
 * {@link FenveNiaProxy#CHANNEL_GROUP_ALL} and feeds its {@link ByteCounterMonitor}.
 */
public class ByteCounterHandler extends SimpleChannelHandler {

    private final ByteCounterMonitor monitor = new ByteCounterMonitor();

    public ByteCounterMonitor getMonitor() {
        return monitor;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        FenveNiaProxy.CHANNEL_GROUP_ALL.add(e.getChannel());
        super.channelOpen(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        monitor.bytesRead(((ChannelBuffer) e.getMessage()).readableBytes());
        super.messageReceived(ctx, e);
    }

    /**
     * Counts what was really written to the socket, not what was asked to be written.
     */
    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {
        monitor.bytesWritten(e.getWrittenAmount());
        super.writeComplete(ctx, e);
    }
}
