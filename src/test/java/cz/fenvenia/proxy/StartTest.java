/*
 * Starts the proxy as a separate process through Fixture.proxy and follows its output with await.
 * The tests check the proxy's ports, signals, exit codes, and the process details read from /proc.
 * The uid, group and session checks read Linux /proc files, and the user-switch test runs only as
 * root.
 */
package cz.fenvenia.proxy;

import static cz.fenvenia.proxy.Fixture.couch;
import static cz.fenvenia.proxy.Fixture.freePort;
import static cz.fenvenia.proxy.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.fenvenia.proxy.Fixture.Proc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 2, 12 and 13: the command line, the start, the stop and the user switch.
 */
class StartTest {

    @Test
    void helpAndBadValues() throws Exception {
        // None of these gives -c. Each is expected to print the usage text and exit within 30 s.
        for (String[] args : new String[][] { { "-h" }, { "-u" }, { "-p", "8080" } }) {
            Proc p = Fixture.proxy(Map.of(), args).await("usage: fenvenia-proxy");
            assertTrue(p.exitsWithin(30));
        }
        // Only the parse error line is checked here, not the exit.
        Fixture.proxy(Map.of(), "-c", "cloud.xml", "-p", "abc").await("Could not parse the command line.");
    }

    @Test
    void waitsForCouchdbBindsAndStopsOnTerm() throws Exception {
        // from, from + 1 and from + 2 must all be free. The loop keeps drawing until the two ports
        // above from accept no connection.
        int couchPort = freePort();
        int port = freePort();
        int admin = freePort();
        int from = freePort();
        while (!isFree(from + 1) || !isFree(from + 2)) {
            from = freePort();
        }
        // -f and -t give the range from…from + 2, and -e names from + 1. The test later expects
        // every port in the range to listen except from + 1.
        Proc proxy = Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couchPort), "-p", "" + port, "-f", "" + from, "-t", "" + (from + 2),
                "-e", "" + (from + 1), "-a", "" + admin);
        // Nothing listens on couchPort yet, so the proxy is expected to report that it is waiting.
        proxy.await("Connecting to 127.0.0.1:" + couchPort).await("Waiting for couchdb start ...");
        couch(couchPort);
        // Once couch(couchPort) has run, the proxy must go on to bind, reporting the client range
        // as from...from+2.
        proxy.await("Proxying *:" + port + " " + from + "..." + (from + 2) + " admin: " + admin).await("\nOK");
        for (int p : new int[] { port, from, from + 2, admin }) {
            // Each connect throws if the port refuses, which fails the test.
            new Socket("127.0.0.1", p).close();
        }
        assertTrue(isFree(from + 1));
        // Compares the real uid of the two processes: without FENVENIA_USER, the proxy must stay
        // as the user who started it.
        assertEquals(uid(ProcessHandle.current().pid()), uid(proxy.process.pid()));

        proxy.signal("TERM");
        proxy.await("Shuting down");
        assertTrue(proxy.exitsWithin(30));
    }

    @Test
    void noCouchdbHostShutsDown() throws Exception {
        Path xml = Files.createTempFile("cloud", ".xml");
        // A valid properties file with no entries at all, so no CouchDB host is configured.
        Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties/>");
        Proc p = Fixture.proxy(Map.of(), "-c", xml.toString(), "-p", "" + freePort()).await("Cloud configuration disabled. Shutting down...");
        assertTrue(p.exitsWithin(30));
        assertEquals(1, p.process.exitValue());
    }

    @Test
    void aPortInUseStopsTheStart() throws Exception {
        // The socket holds an OS-chosen port for the whole test, so the proxy's bind on the
        // wildcard address must fail.
        try (ServerSocket busy = new ServerSocket(0)) {
            Proc proxy = Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couch()), "-p", "" + busy.getLocalPort())
                    .await("Failed to bind to: 0.0.0.0/0.0.0.0:" + busy.getLocalPort());
            assertTrue(proxy.exitsWithin(30));
            assertEquals(1, proxy.process.exitValue());
        }
    }

    @Test
    void hangupExitsOnceTheOpenConnectionsClose() throws Exception {
        int couch = couch();
        int app = Fixture.app("stop1");
        int port = freePort();
        put(couch, "appserverpools", "stop", "{\"servers\":[" + Fixture.server(app, "stop1", "UNIVERSAL") + "]}");
        put(couch, "instances", "stop", "{\"addresses\":[\"stop.example:" + port + "\"],\"appServerPool\":\"stop\"}");
        Proc proxy = Fixture.proxy(Map.of(), "-c", Fixture.cloudXml(couch), "-p", "" + port).await("\nOK");
        try (Socket open = new Socket("127.0.0.1", port)) {
            OutputStream out = open.getOutputStream();
            // There is no Connection: close, so after the response the connection stays open.
            // Reading one byte shows the response has started.
            out.write(("GET /h HTTP/1.1\r\nHost: stop.example:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(open.getInputStream().read() > 0);
            proxy.signal("HUP");
            proxy.await("Going down and waiting");
            // Waits up to 100 × 100 ms = 10 s for the listening port to close after HUP.
            for (int i = 0; i < 100 && !isFree(port); i++) {
                Thread.sleep(100);
            }
            assertTrue(isFree(port));
            proxy.await("Still alive - waiting for close");
            // waitFor with zero timeout returns false while the process still runs, that is, while
            // the open socket keeps it alive.
            assertFalse(proxy.process.waitFor(0, java.util.concurrent.TimeUnit.SECONDS));
        }
        // Leaving the try block closes the socket, and that close is what should let the proxy
        // exit.
        assertTrue(proxy.exitsWithin(60));
    }

    @Test
    void switchesToTheNamedUser() throws Exception {
        assumeTrue(uid(ProcessHandle.current().pid()).equals("0"), "only root can switch users");
        // The spaces around the name are expected to be trimmed.
        Proc proxy = Fixture.proxy(Map.of("FENVENIA_USER", " nobody "), "-c", Fixture.cloudXml(couch()), "-p", "" + freePort()).await("\nOK");
        String nobody = new String(new ProcessBuilder("id", "-u", "nobody").start().getInputStream().readAllBytes()).trim();
        assertEquals(nobody, uid(proxy.process.pid()));
        // nobody's groups alone, none kept from root
        String groups = new String(new ProcessBuilder("id", "-G", "nobody").start().getInputStream().readAllBytes()).trim();
        // substring(7) drops the seven characters of "Groups:".
        assertEquals(groups, Files.readAllLines(Path.of("/proc/" + proxy.process.pid() + "/status")).stream()
                .filter(l -> l.startsWith("Groups:")).findFirst().get().substring(7).trim());
        // a new session, led by the proxy
        String stat = Files.readString(Path.of("/proc/" + proxy.process.pid() + "/stat"));
        // The process name in stat may contain ')', so parsing starts after the last one. Split
        // from the state field, index 3 is the session id: state, ppid, pgrp, session. A session
        // id equal to the pid means the proxy leads the session.
        assertEquals(String.valueOf(proxy.process.pid()), stat.substring(stat.lastIndexOf(')') + 2).split(" ")[3]);
        proxy.process.destroy();
    }

    /**
     * A port counts as free when a connection fails with any IOException.
     */
    private static boolean isFree(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private static String uid(long pid) throws IOException {
        // The Uid line holds real, effective, saved and filesystem uids; index 1 after the split
        // is the real uid.
        return Files.readAllLines(Path.of("/proc/" + pid + "/status")).stream().filter(l -> l.startsWith("Uid:")).findFirst().get().split("\\s+")[1];
    }
}
