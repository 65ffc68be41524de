/*
 * Netty 3 channel handler that logs every inbound and outbound buffer as UTF-8 text at debug level
 * and passes each event on unchanged; on any exception it logs it with the channel id and closes
 * the channel.
 */
package cz.fenvenia.proxy.netty;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdOutHandler extends SimpleChannelHandler {
    private static final Logger LOG = LoggerFactory.getLogger(StdOutHandler.class);

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Assumes ChannelBuffer messages; any other message type throws ClassCastException. The
        // text is decoded before the logger checks its level.
        ChannelBuffer m = (ChannelBuffer) e.getMessage();
        LOG.debug("{}", m.toString(StandardCharsets.UTF_8));
        // Forwarding is required; without it, later handlers never receive the message.
        super.messageReceived(ctx, e);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        final ChannelBuffer m = (ChannelBuffer) e.getMessage();
        LOG.debug("{}", m.toString(StandardCharsets.UTF_8));
        super.writeRequested(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent event) {
        // The exception is not passed on; closing the channel ends the connection.
        LOG.error(ctx.getChannel().getId() + ": Unexpected exception from downstream.", event.getCause());
        event.getChannel().close();
    }

}
