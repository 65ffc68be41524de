/*
 * Tests the firewall end to end. A proxy is started with one instance and pool but no firewall
 * document, and a request is answered. Then a rules document is written while the proxy runs, and
 * each loopback address must end up closed, ignored or answered as its rule says.
 */
package cz.fenvenia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.fenvenia.proxy.Fixture.Proc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 8: the firewall document's rules by client address, followed while the proxy runs.
 */
class FirewallTest {

    /**
     * Set by the test before outcome runs, since outcome connects to this port.
     */
    private int port;

    @Test
    void rulesApplyAndFollowTheDocument() throws Exception {
        int couch = Fixture.couch();
        port = Fixture.freePort();
        Fixture.put(couch, "appserverpools", "firewall", "{\"servers\":[" + Fixture.server(Fixture.app("fw1"), "fw1", "UNIVERSAL") + "]}");
        Fixture.put(couch, "instances", "firewall", "{\"addresses\":[\"fw.example:" + port + "\"],\"appServerPool\":\"firewall\"}");
        Proc proxy = Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couch), "-p", "" + port)
                .await("Firewall document not found. Continuing without firewall rules.").await("\nOK");
        // With no rules yet, even the address that is rejected later gets an answer.
        assertEquals("answered", outcome("127.0.0.2"));

        Fixture.put(couch, "central", "firewall", "{\"rules\":[{\"address\":\"127.0.0.2\",\"result\":\"REJECT\"},"
                + "{\"address\":\"127.0.0.3\",\"result\":\"DROP\"},{\"address\":\"127.0.0.2\",\"result\":\"ALLOW\"}]}");
        // Waits for the proxy to see the change and reload, so the checks below meet the new
        // rules.
        proxy.await("Firewall change notified...").await("Firewall updated.");
        // the first matching rule wins; an address that no rule names is allowed
        assertEquals("closed", outcome("127.0.0.2"));
        // DROP keeps the connection open but sends nothing back, so the read times out after three
        // seconds.
        assertEquals("silent", outcome("127.0.0.3"));
        assertEquals("answered", outcome("127.0.0.1"));
    }

    private String outcome(String from) throws IOException {
        try (Socket s = new Socket()) {
            // Binding to a 127.x address makes it the client address that the firewall checks.
            s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            s.connect(new InetSocketAddress("127.0.0.1", port));
            s.setSoTimeout(3000);
            try {
                s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: fw.example:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // End of stream means the proxy closed the connection, as REJECT does, while any
                // byte means an answer.
                return (s.getInputStream().read() < 0) ? "closed" : "answered";
            } catch (SocketTimeoutException e) {
                return "silent";
            } catch (SocketException e) {
                return "closed";
            }
        }
    }
}
