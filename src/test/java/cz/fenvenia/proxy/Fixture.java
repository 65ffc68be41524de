package cz.fenvenia.proxy;

import static org.junit.jupiter.api.Assertions.fail;

import cz.winstrom.api.CloudConfig;
import cz.winstrom.net.server.cloud.Cloud;
import cz.winstrom.util.FlexiContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as it is started: the CouchDB stand-in, stand-in application servers and the
 * proxy's command line, each a process on loopback and a free port, ended when the tests end.
 */
final class Fixture {

    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private static final List<Process> PROCESSES = new ArrayList<>();

    private static int sharedCouch;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroyForcibly)));
    }

    private Fixture() {
    }

    /** A started process and all it has printed so far. */
    static final class Proc {
        final Process process;
        final StringBuffer out = new StringBuffer();

        Proc(Map<String, String> env, List<String> command) throws IOException {
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).directory(Files.createTempDirectory("fixture").toFile());
            pb.environment().putAll(env);
            process = pb.start();
            synchronized (PROCESSES) {
                PROCESSES.add(process);
            }
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0;) {
                        out.append(new String(b, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // the process has ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until the output holds the text. */
        Proc await(String text) throws InterruptedException {
            for (int i = 0; i < 600 && out.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            if (out.indexOf(text) < 0) {
                fail("No '" + text + "' in:\n" + out);
            }
            return this;
        }

        boolean exitsWithin(int seconds) throws InterruptedException {
            return process.waitFor(seconds, TimeUnit.SECONDS);
        }

        void signal(String name) throws Exception {
            new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The CouchDB stand-in on this port, once it answers. */
    static Proc couch(int port) throws Exception {
        Path bin = Path.of("stubs/couchdb/node_modules/.bin/pouchdb-server").toAbsolutePath();
        Proc p = new Proc(Map.of(), List.of(bin.toString(), "--in-memory", "--port", String.valueOf(port)));
        for (int i = 0; i < 600 && call("GET", port, "/", null) < 0; i++) {
            Thread.sleep(100);
        }
        return p;
    }

    /** One CouchDB stand-in for the tests that need no other. */
    static synchronized int couch() throws Exception {
        if (sharedCouch == 0) {
            sharedCouch = freePort();
            couch(sharedCouch);
        }
        return sharedCouch;
    }

    /** The cloud data of the shared CouchDB stand-in, read in this JVM as the started proxy reads it. */
    static synchronized void cloud() throws Exception {
        if (Cloud.appServerPools() == null) {
            Properties props = new Properties();
            props.setProperty("cloud.couchdb.host", "127.0.0.1");
            props.setProperty("cloud.couchdb.port", String.valueOf(couch()));
            Cloud.init(FlexiContainer.getMainContainer(), CloudConfig.create(props, new Properties()));
        }
    }

    /** Puts the document into the database, which is made when missing, over any older version. */
    static void put(int couchPort, String db, String id, String json) throws IOException {
        call("PUT", couchPort, "/" + db, null);
        String old = get(couchPort, "/" + db + "/" + id);
        if (old != null) {
            json = json.replaceFirst("\\{", "{\"_rev\":\"" + old.replaceAll(".*\"_rev\":\"([^\"]+)\".*", "$1") + "\",");
        }
        call("PUT", couchPort, "/" + db + "/" + id, json);
    }

    static String get(int couchPort, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + couchPort + path).openConnection();
        return (c.getResponseCode() == 200) ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
    }

    private static int call(String method, int port, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /** A stand-in application server; returns its port. */
    static int app(String name) throws Exception {
        return app(name, freePort());
    }

    static int app(String name, int port) throws Exception {
        new Proc(Map.of(), List.of(JAVA, Path.of("stubs/AppServer.java").toAbsolutePath().toString(), String.valueOf(port), name)).await(String.valueOf(port));
        return port;
    }

    /** A configuration file naming the CouchDB on this port. */
    static String cloudXml(int couchPort) throws IOException {
        Path f = Files.createTempFile("cloud", ".xml");
        Files.writeString(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"cloud.couchdb.host\">127.0.0.1</entry><entry key=\"cloud.couchdb.port\">" + couchPort + "</entry></properties>");
        return f.toString();
    }

    /** The proxy's command line; leading -D options go to the JVM. */
    static Proc proxy(Map<String, String> env, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path")));
        int i = 0;
        while (i < args.length && args[i].startsWith("-D")) {
            cmd.add(args[i++]);
        }
        cmd.add(FenveNiaProxy.class.getName());
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        return new Proc(env, cmd);
    }

    /** Sends the bytes from this local address and returns all that comes back until the end. */
    static String send(String from, int port, byte[] request) throws IOException {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            s.connect(new InetSocketAddress("127.0.0.1", port));
            s.setSoTimeout(10_000);
            OutputStream o = s.getOutputStream();
            o.write(request);
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            s.getInputStream().transferTo(in);
            return in.toString(StandardCharsets.UTF_8);
        }
    }

    /** A JSON entry of a pool's servers. */
    static String server(int port, String name, String role) {
        return "{\"server\":\"127.0.0.1:" + port + "\",\"name\":\"" + name + "\",\"role\":\"" + role + "\",\"ignore\":false}";
    }

    /** Asks the admin port for the page until it holds the text; returns the page. */
    static String page(int admin, String path, String text) throws Exception {
        String page = "";
        for (int i = 0; i < 300 && !page.contains(text); i++) {
            Thread.sleep(100);
            page = http(admin, "admin", path);
        }
        if (!page.contains(text)) {
            fail("No '" + text + "' in " + path + ":\n" + page);
        }
        return page;
    }

    /** A GET request with this Host header and more header lines. */
    static String http(int port, String host, String path, String... headers) throws IOException {
        StringBuilder r = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n");
        for (String h : headers) {
            r.append(h).append("\r\n");
        }
        return send("127.0.0.1", port, r.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
