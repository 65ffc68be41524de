package cz.fenvenia.proxy;

import static cz.fenvenia.proxy.Fixture.page;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 9, 10 and 11 on the admin port of a proxy started with -x.
 */
class MonitorPagesTest {

    /**
     * These ports are chosen once in start and shared by every test.
     */
    private static int admin;

    private static int app;

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        int couch = Fixture.couch();
        app = Fixture.app("page1");
        port = Fixture.freePort();
        admin = Fixture.freePort();
        Fixture.put(couch, "appserverpools", "pages", "{\"servers\":[" + Fixture.server(app, "page1", "UNIVERSAL") + ","
                + Fixture.server(Fixture.freePort(), "dead1", "UNIVERSAL") + "]}");
        Fixture.put(couch, "instances", "pages", "{\"addresses\":[\"pages.example:" + port + "\"],\"appServerPool\":\"pages\"}");
        Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couch), "-p", "" + port, "-a", "" + admin, "-x").await("\nOK");
        // Waits until dead1 shows as failed, so that no test runs before the alive checks have.
        page(admin, "/a/pages", "FAILED");
    }

    @Test
    void aliveChecksShowStateAndStatus() throws Exception {
        String page = page(admin, "/a/pages", "(page1)</th><td>OK</td><td> <strong>V:</strong>1.0 <strong>L:</strong>");
        assertTrue(page.contains("(dead1)</th><td><span style=\"color:red\">FAILED</span>"), page);
    }

    @Test
    void pagesShowConnectionsAndServers() throws Exception {
        // The socket stays open for the whole block, so the proxy still counts it as an incoming
        // connection while the pages are read.
        try (Socket open = new Socket("127.0.0.1", port)) {
            open.getOutputStream().write(("GET /p HTTP/1.1\r\nHost: pages.example:" + port + "\r\nUser-Agent: agent/7\r\n"
                    + "Authorization: Basic YWxpY2U6c2VjcmV0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A byte back means the request reached page1 through the proxy, after the user, host
            // and agent were recorded.
            assertTrue(open.getInputStream().read() > 0);
            String overview = page(admin, "/", "Users #1");
            assertTrue(overview.contains("<a href=\"/i/pages\">pages</a></td><td>1</td><td>[alice]</td><td>[pages.example:" + port
                    + "]</td><td>[127.0.0.1:" + app + "]</td>"), overview);
            page(admin, "/full/", "agent/7</td><td>alice@pages.example:" + port + "</td><td><a href=\"/i/pages\">pages</a></td><td>127.0.0.1:" + app);
            page(admin, "/out/", "/127.0.0.1:" + app + "</td>");
            page(admin, "/i/pages", "alice@pages.example:" + port);
            assertTrue(page(admin, "/i/pages", "Servers #").contains("(page1)"));
            page(admin, "/-monitor/run-gc", "Incoming Connections");
            page(admin, "/nothing", "HTTP/1.1 404 Not Found");
        }
    }

    @Test
    void durationsOfProxiedRequests() throws Exception {
        assertTrue(Fixture.http(port, "pages.example:" + port, "/d").endsWith("page1 GET /d host=pages.example:" + port + "\n"));
        page(admin, "/", "<a href=\"/duration/\">Request duration</a>");
        String durations = page(admin, "/duration/", "Backend statistics");
        // Needs a row for the backend with a positive count and a 0 ms bucket.
        assertTrue(durations.matches("(?s).*<tr><td>127\\.0\\.0\\.1:" + app + "</td><td>[1-9]\\d*</td><td><table>.*<td><b>0:</b></td><td>\\d+</td>.*"), durations);
        assertTrue(durations.contains("more ms: </b></td><td>0%"));
    }
}
