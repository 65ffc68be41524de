package cz.fenvenia.proxy.netty;

import cz.fenvenia.proxy.AliveChecker;
import cz.fenvenia.proxy.ConnectionType;
import cz.fenvenia.proxy.FenveNiaProxy;
import cz.fenvenia.proxy.MonitorToDisplay;
import cz.fenvenia.proxy.impl.FirewallResult;
import cz.fenvenia.proxy.monitor.ByteCounterMonitor;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.server.cloud.FirewallManager;
import cz.winstrom.net.server.cloud.SecureChatSslContextFactory;
import cz.winstrom.util.FlexiContainer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detektor protokolu.
 *
 * Waits for the first bytes of an accepted connection, finds out what it is (TLS on the SSL port,
 * an HTTP request, a PostgreSQL startup, anything else), then either serves the monitoring pages
 * (admin port) or connects to the chosen application server and relays both ways. It changes the
 * pipeline, removes itself and hands the bytes on, in Netty 3's port-unification way.
 */
public class ProtocolDetector extends FrameDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(ProtocolDetector.class);

    /**
     * The longest HTTP method looked for before the first space.
     */
    private static final int MAX_METHOD_LENGTH = 16;

    /**
     * PostgreSQL protocol 3.0 startup message and SSL request codes, after the int32 length.
     */
    private static final int PG_STARTUP = 196608;

    private static final int PG_SSL_REQUEST = 80877103;

    private static final byte TLS_HANDSHAKE = 22;

    private final ClientSocketChannelFactory cf;

    private final Timer timer;

    /**
     * False for the detector behind an SslHandler, which sees decrypted bytes.
     */
    private final boolean detectSsl;

    /**
     * The firewall said DROP: everything the client sends is discarded.
     */
    private boolean drop;

    public ProtocolDetector(ClientSocketChannelFactory cf, Timer timer) {
        this(cf, timer, true);
    }

    private ProtocolDetector(ClientSocketChannelFactory cf, Timer timer, boolean detectSsl) {
        this.cf = cf;
        this.timer = timer;
        this.detectSsl = detectSsl;
    }

    /**
     * REJECT closes the connection at once, DROP keeps it and discards what it sends.
     */
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        InetSocketAddress client = (InetSocketAddress) e.getChannel().getRemoteAddress();
        FirewallResult result = FlexiContainer.getMainComponent(FirewallManager.class).check(client.getAddress());
        if (result == FirewallResult.REJECT) {
            e.getChannel().close();
            return;
        }
        drop = (result == FirewallResult.DROP);
        super.channelConnected(ctx, e);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        if (drop) {
            buffer.skipBytes(buffer.readableBytes());
            return null;
        }
        InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
        int localPort = local.getPort();
        String localIp = local.getAddress().getHostAddress();
        byte first = buffer.getByte(buffer.readerIndex());

        if (detectSsl && (first == TLS_HANDSHAKE) && Integer.valueOf(localPort).equals(FenveNiaProxy.sslPort)) {
            SSLEngine engine = SecureChatSslContextFactory.getServerContext().createSSLEngine();
            engine.setUseClientMode(false);
            ChannelPipeline p = ctx.getPipeline();
            p.addLast("ssl", new SslHandler(engine));
            p.addLast("detector", new ProtocolDetector(cf, timer, false));
            p.remove(this);
            return buffer.readBytes(buffer.readableBytes());
        }

        Boolean http = isHttp(buffer);
        if (http == null) {
            return null;
        }
        if (http) {
            int end = headerEnd(buffer);
            if (end < 0) {
                return null;
            }
            String head = buffer.readBytes(end - buffer.readerIndex()).toString(StandardCharsets.ISO_8859_1);
            if (Integer.valueOf(localPort).equals(FenveNiaProxy.adminPort)) {
                servePage(channel, head);
                return null;
            }
            String host = header(head, "Host");
            if (host == null) {
                host = localIp;
            } else if (host.lastIndexOf(':') > host.lastIndexOf(']')) {
                host = host.substring(0, host.lastIndexOf(':'));
            }
            String accept = header(head, "Accept");
            ConnectionType type = ((accept != null) && accept.contains("text/html")) ? ConnectionType.WUI : ConnectionType.WEB;
            ByteCounterMonitor monitor = ctx.getPipeline().get(ByteCounterHandler.class).getMonitor();
            monitor.setDomain(host);
            monitor.setPort(String.valueOf(localPort));
            monitor.setUsername(basicUser(header(head, "Authorization")));
            monitor.setVersion(header(head, "User-Agent"));
            route(ctx, type, host, localPort, head, buffer);
            return null;
        }

        ConnectionType type = ConnectionType.CLIENT;
        if (first == 0) {
            // int32 length of a PostgreSQL startup or SSL request, then its code
            if (buffer.readableBytes() < 8) {
                return null;
            }
            int code = buffer.getInt(buffer.readerIndex() + 4);
            if ((code == PG_STARTUP) || (code == PG_SSL_REQUEST)) {
                type = ConnectionType.JDBC;
            }
        }
        route(ctx, type, localIp, localPort, null, buffer);
        return null;
    }

    /**
     * True for an upper-case method and a space, false for anything else, null while too few bytes
     * have come to tell.
     */
    private static Boolean isHttp(ChannelBuffer buffer) {
        int n = Math.min(buffer.readableBytes(), MAX_METHOD_LENGTH + 1);
        for (int i = 0; i < n; i++) {
            byte b = buffer.getByte(buffer.readerIndex() + i);
            if (b == ' ') {
                return i > 0;
            }
            if ((b < 'A') || (b > 'Z')) {
                return false;
            }
        }
        return (n > MAX_METHOD_LENGTH) ? Boolean.FALSE : null;
    }

    /**
     * The index just past the blank line that ends the header, -1 while it has not come.
     */
    private static int headerEnd(ChannelBuffer buffer) {
        for (int i = buffer.readerIndex(); i + 3 < buffer.writerIndex(); i++) {
            if (buffer.getInt(i) == 0x0d0a0d0a) {
                return i + 4;
            }
        }
        return -1;
    }

    /**
     * The value of the first header with this name, ignoring case; null when there is none.
     */
    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if ((colon > 0) && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * The user name of a Basic Authorization header, else null.
     */
    private static String basicUser(String authorization) {
        if ((authorization == null) || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return (colon >= 0) ? credentials.substring(0, colon) : credentials;
    }

    /**
     * Chooses the server, connects to it and relays both ways. The bytes read so far (head, when
     * not null, then the rest of the buffer) go first; a marker host replaces the Host header.
     */
    private void route(ChannelHandlerContext ctx, ConnectionType type, String host, int port, String head, ChannelBuffer buffer) throws Exception {
        final Channel inbound = ctx.getChannel();
        ServerDetector.Result result = ServerDetector.findCorrectServer(HostAndPort.from(host + ":" + port), type);
        if (result.server == null) {
            LOG.info("No server for {}:{} ({})", host, port, type);
            buffer.skipBytes(buffer.readableBytes());
            inbound.close();
            return;
        }
        if ((head != null) && (result.host != null)) {
            head = head.replaceFirst("(?im)^Host:.*$", Matcher.quoteReplacement("Host: " + result.host));
        }
        final ChannelBuffer held = (head == null) ? buffer.readBytes(buffer.readableBytes())
                : ChannelBuffers.wrappedBuffer(ChannelBuffers.copiedBuffer(head, StandardCharsets.ISO_8859_1), buffer.readBytes(buffer.readableBytes()));

        ByteCounterMonitor monitor = ctx.getPipeline().get(ByteCounterHandler.class).getMonitor();
        monitor.setInstanceId(result.instanceId);
        monitor.setBackend(result.server.toString());
        monitor.setBackendCounter(AliveChecker.instance().getByteCounter(result.server));

        ChannelPipeline p = ctx.getPipeline();
        p.replace(ReadTimeoutHandler.class, "timeout", new ReadTimeoutHandler(timer, FenveNiaProxy.CLIENT_REQUEST_IDLE_TIMEOUT));
        inbound.setReadable(false);

        ClientBootstrap cb = new ClientBootstrap(cf);
        cb.getPipeline().addLast("timeout", new ReadTimeoutHandler(timer, FenveNiaProxy.SERVER_REQUEST_IDLE_TIMEOUT));
        cb.getPipeline().addLast("stdout", new StdOutHandler());
        cb.getPipeline().addLast("relay", new Relay(inbound));
        ChannelFuture f = cb.connect(new InetSocketAddress(result.server.getHost(), result.server.getPort()));
        final Channel outbound = f.getChannel();
        FenveNiaProxy.CHANNEL_GROUP_OUTGOING.add(outbound);
        p.addLast("relay", new Relay(outbound));
        p.remove(this);
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    outbound.write(held);
                    inbound.setReadable(true);
                } else {
                    LOG.warn("Can't connect to {}", result.server, future.getCause());
                    inbound.close();
                }
            }
        });
    }

    /**
     * Writes the monitoring page for the request's path, then closes.
     */
    private static void servePage(Channel channel, String head) throws Exception {
        String path = head.split(" ")[1];
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        MonitorToDisplay display = FlexiContainer.getMainComponent(MonitorToDisplay.class);
        StringBuilder buf = new StringBuilder();
        String status = "200 OK";
        if (path.equals("/")) {
            display.writeStatistics(buf, true);
        } else if (path.equals("/full/")) {
            display.writeStatistics(buf, false);
        } else if (path.equals("/out/")) {
            display.writeOutgoing(buf);
        } else if (path.equals("/duration/")) {
            display.writeDuration(buf);
        } else if (path.startsWith("/i/")) {
            display.writeStatisticsDetail(buf, path.substring(3));
        } else if (path.startsWith("/a/")) {
            display.writeStatisticsDetailForAppPool(buf, path.substring(3));
        } else if (path.equals("/-monitor/run-gc")) {
            System.gc();
            display.writeStatistics(buf, true);
        } else {
            status = "404 Not Found";
            buf.append("Not found");
        }
        byte[] body = buf.toString().getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        channel.write(ChannelBuffers.wrappedBuffer(response.getBytes(StandardCharsets.ISO_8859_1), body)).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOG.warn("{}: closing after {}", e.getChannel().getId(), e.getCause().toString());
        e.getChannel().close();
    }

    /**
     * Hands what one side reads to the other side; when one side closes, the other is closed once
     * its pending writes are flushed.
     */
    private static final class Relay extends SimpleChannelUpstreamHandler {

        private final Channel other;

        Relay(Channel other) {
            this.other = other;
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            other.write(e.getMessage());
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            if (other.isConnected()) {
                other.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            } else {
                other.close();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            LOG.warn("{}: closing after {}", e.getChannel().getId(), e.getCause().toString());
            e.getChannel().close();
        }
    }
}
