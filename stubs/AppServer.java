// Stand-in application server for trying the proxy: `java stubs/AppServer.java PORT NAME` listens on
// 127.0.0.1:PORT. GET /status answers the status JSON the proxy's health check reads; any other
// request answers plain text naming this server, the method, the path and the Host header.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AppServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String name = args[1];
        long started = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (method.equals("GET") && path.equals("/status")) {
                Runtime rt = Runtime.getRuntime();
                String json = String.format(Locale.ROOT,
                        "{\"version\":\"1.0\",\"systemLoad\":%s,\"loggedUser\":0,\"uptime\":%d,\"memoryUsed\":%d,\"memoryHeap\":%d}",
                        ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage(),
                        System.currentTimeMillis() - started, rt.totalMemory() - rt.freeMemory(), rt.totalMemory());
                send(exchange, "application/json", json);
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                send(exchange, "text/plain; charset=utf-8", name + " " + method + " " + path
                        + (query != null ? "?" + query : "") + " host=" + exchange.getRequestHeaders().getFirst("Host") + "\n");
            }
        });
        server.start();
        System.out.println(name + " listening on 127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
