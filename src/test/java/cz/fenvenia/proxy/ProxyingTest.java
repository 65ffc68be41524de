package cz.fenvenia.proxy;

import static cz.fenvenia.proxy.Fixture.freePort;
import static cz.fenvenia.proxy.Fixture.http;
import static cz.fenvenia.proxy.Fixture.put;
import static cz.fenvenia.proxy.Fixture.server;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 4, 5 and 6 through the started proxy: what reaches which server.
 */
class ProxyingTest {

    private static int port;

    private static int clientPort;

    private static int admin;

    @BeforeAll
    static void start() throws Exception {
        int couch = Fixture.couch();
        port = freePort();
        clientPort = freePort();
        admin = freePort();
        put(couch, "appserverpools", "proxying", "{\"servers\":[" + server(Fixture.app("web1"), "web1", "HTTP") + ","
                + server(Fixture.app("wui1"), "wui1", "WUI") + "," + server(Fixture.app("jdbc1"), "jdbc1", "JDBC") + "]}");
        put(couch, "appserverpools", "proxying-dead", "{\"servers\":[" + server(freePort(), "dead1", "UNIVERSAL") + "]}");
        put(couch, "instances", "proxying", "{\"addresses\":[\"demo.example:" + port + "\",\"127.0.0.1:" + clientPort + "\"],\"appServerPool\":\"proxying\"}");
        put(couch, "instances", "proxying-blocked", "{\"addresses\":[\"blocked.example:" + port + "\"],\"appServerPool\":\"proxying\",\"blocked\":true}");
        put(couch, "instances", "proxying-dead", "{\"addresses\":[\"dead.example:" + port + "\"],\"appServerPool\":\"proxying-dead\"}");
        Path hosts = Files.createTempFile("hosts", "");
        Files.writeString(hosts, "127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName()
                + " www-invalid.cloud.example www-blocked.cloud.example www-fallback.cloud.example\n");
        Fixture.proxy(Map.of(), "-Djdk.net.hosts.file=" + hosts, "-c", Fixture.cloudXml(couch), "-p", "" + port, "-f", "" + clientPort,
                "-t", "" + clientPort, "-a", "" + admin).await("\nOK");
        Fixture.page(admin, "/a/proxying-dead", "FAILED");
    }

    @Test
    void httpReachesTheInstancesServerAndIsCounted() throws Exception {
        String answer = http(port, "demo.example:" + port, "/x?a=1");
        assertTrue(answer.endsWith("web1 GET /x?a=1 host=demo.example:" + port + "\n"), answer);
        String page = http(admin, "admin", "/a/proxying");
        assertTrue(page.matches("(?s).*\\(web1\\)</th>((?!</tr>).)*<td>[1-9][^<]*/[1-9][^<]*</td><td>1</td></tr>.*"), page);
        // without -x no response-time statistics
        assertFalse(http(admin, "admin", "/").contains("/duration/\">"));
        assertFalse(http(admin, "admin", "/duration/").contains("Backend statistics"));
    }

    @Test
    void typesReachServersOfTheirRoles() throws Exception {
        assertTrue(http(port, "demo.example:" + port, "/w", "Accept: text/html,*/*").contains("wui1 GET /w"));
        byte[] client = "get /c HTTP/1.1\r\nHost: c\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(Fixture.send("127.0.0.1", clientPort, client).contains("jdbc1 get /c host=c"));
        // a PostgreSQL SSL request, then the line the stand-in server reads as its request
        byte[] jdbc = "\0\0\0\u0008\u0004\u00d2\u0016\u002fget /j HTTP/1.1\r\nHost: j\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(Fixture.send("127.0.0.1", clientPort, jdbc).matches("(?s).*jdbc1 .*/j host=j\n"));
    }

    @Test
    void markerHostsGetTheirHostHeader() throws Exception {
        int marker;
        try {
            marker = Fixture.app("marker", 80);
        } catch (AssertionError e) {
            marker = 0;
        }
        assumeTrue(marker == 80, "the marker hosts' port 80 can't be had here");
        assertTrue(http(port, "unknown.example:" + port, "/m").contains("marker GET /m host=www-invalid.cloud.example\n"));
        assertTrue(http(port, "blocked.example:" + port, "/m").contains("marker GET /m host=www-blocked.cloud.example\n"));
        assertTrue(http(port, "dead.example:" + port, "/m").contains("marker GET /m host=www-fallback.cloud.example\n"));
    }
}
