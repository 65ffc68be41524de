package cz.fenvenia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.fenvenia.proxy.netty.ServerDetector;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.brotherdiscovery.FailureState;
import cz.winstrom.net.brotherdiscovery.HostState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the server choice (job 5) and the marker hosts (job 4).
 */
class ServerDetectorTest {

    @BeforeAll
    static void cloud() throws Exception {
        Fixture.cloud();
        // One server per role at ports 1, 2 and 3. The types test expects WEB to pick the HTTP
        // server, WUI the WUI server, and both CLIENT and JDBC the JDBC server.
        put("appserverpools", "sd-types", "{\"servers\":[" + server(1, "HTTP", false) + "," + server(2, "WUI", false) + ","
                + server(3, "JDBC", false) + "]}");
        // No server here fits a WEB request: 11 is marked FAILED below, 12 is ignored and 13
        // serves WUI only. So the test expects server 14 from sd-fallback.
        put("appserverpools", "sd-skip", "{\"fallbackAppPoolId\":\"sd-fallback\",\"servers\":[" + server(11, "UNIVERSAL", false)
                + "," + server(12, "UNIVERSAL", true) + "," + server(13, "WUI", false) + "]}");
        put("appserverpools", "sd-fallback", "{\"servers\":[" + server(14, "UNIVERSAL", false) + "]}");
        // Its only server, 11, is the one marked FAILED below, so the pool has no live server and
        // its fallback is itself.
        put("appserverpools", "sd-dead", "{\"fallbackAppPoolId\":\"sd-dead\",\"servers\":[" + server(11, "UNIVERSAL", false) + "]}");
        // Two instances share this pool, so the load test can show that one instance keeps its
        // choice while the other chooses afresh.
        put("appserverpools", "sd-load", "{\"servers\":[" + server(21, "UNIVERSAL", false) + "," + server(22, "UNIVERSAL", false) + "]}");
        instance("sd-types", "types.example:1", "sd-types", false);
        instance("sd-skip", "skip.example:1", "sd-skip", false);
        instance("sd-dead", "dead.example:1", "sd-dead", false);
        instance("sd-load", "load.example:1", "sd-load", false);
        instance("sd-load2", "load2.example:1", "sd-load", false);
        // Port 31 is listed first but never gets a state entry; 21 does.
        put("appserverpools", "sd-new", "{\"servers\":[" + server(31, "UNIVERSAL", false) + "," + server(21, "UNIVERSAL", false) + "]}");
        instance("sd-new", "new.example:1", "sd-new", false);
        // A blocked instance on the sd-types pool. That pool has servers for every role, so only
        // the blocked flag can produce the marker.
        instance("sd-blocked", "blocked.example:1", "sd-types", true);
        state(11, FailureState.FAILED, 0.0);
        // With loads 0.9 on 21 and 0.1 on 22, server 22 is the least loaded at the first lookup.
        state(21, FailureState.OK, 0.9);
        state(22, FailureState.OK, 0.1);
    }

    @Test
    void typesPickServersOfTheirRoles() throws Exception {
        assertEquals(host(1), find("types.example:1", ConnectionType.WEB).server);
        assertEquals(host(2), find("types.example:1", ConnectionType.WUI).server);
        assertEquals(host(3), find("types.example:1", ConnectionType.CLIENT).server);
        assertEquals(host(3), find("types.example:1", ConnectionType.JDBC).server);
    }

    @Test
    void deadIgnoredAndOtherRolesFallBack() throws Exception {
        ServerDetector.Result result = find("skip.example:1", ConnectionType.WEB);
        assertEquals(host(14), result.server);
        assertEquals("sd-skip", result.instanceId);
        // A real server comes with no host name; only the marker results carry one.
        assertNull(result.host);
        // the fallback pool is tried one level deep only, even when it names itself
        result = find("dead.example:1", ConnectionType.WEB);
        assertEquals(ServerDetector.FALLBACK_HOST, result.server);
        assertEquals("www-fallback.cloud.example", result.host);
    }

    @Test
    void leastLoadedIsChosenThenKept() throws Exception {
        assertEquals(host(22), find("load.example:1", ConnectionType.WEB).server);
        // The loads are now reversed (21 at 0.0, 22 at 5.0). load.example must still get 22, while
        // load2.example, asking for the first time in this test, gets 21.
        state(21, FailureState.OK, 0.0);
        state(22, FailureState.OK, 5.0);
        // A collection is requested before the repeat lookup, so the test also expects the kept
        // choice to survive a garbage collection.
        System.gc();
        assertEquals(host(22), find("load.example:1", ConnectionType.WEB).server);
        assertEquals(host(21), find("load2.example:1", ConnectionType.WEB).server);
    }

    @Test
    void aServerNotYetCheckedLosesToACheckedOne() throws Exception {
        assertEquals(host(21), find("new.example:1", ConnectionType.WEB).server);
    }

    @Test
    void unknownAndBlockedAddressesGetMarkers() throws Exception {
        ServerDetector.Result result = find("nowhere.example:1", ConnectionType.WEB);
        assertEquals(ServerDetector.INVALID_HOST, result.server);
        assertEquals("www-invalid.cloud.example", result.host);
        assertNull(result.instanceId);
        // The upper-case address is expected to match the instance stored as blocked.example:1.
        result = find("BLOCKED.example:1", ConnectionType.WEB);
        assertEquals(ServerDetector.BLOCKED_HOST, result.server);
        assertNull(result.instanceId);
    }

    /**
     * Looks up the port through Fixture.couch() on each call, so every put goes to the same
     * database the cloud uses.
     */
    private static void put(String db, String id, String json) throws Exception {
        Fixture.put(Fixture.couch(), db, id, json);
    }

    private static ServerDetector.Result find(String address, ConnectionType type) throws Exception {
        return ServerDetector.findCorrectServer(HostAndPort.from(address), type);
    }

    private static HostAndPort host(int port) throws Exception {
        return HostAndPort.from("127.0.0.1:" + port);
    }

    /**
     * One pool entry. The ignore flag goes into the JSON as a literal true or false.
     */
    private static String server(int port, String role, boolean ignore) {
        return "{\"server\":\"127.0.0.1:" + port + "\",\"role\":\"" + role + "\",\"ignore\":" + ignore + "}";
    }

    private static void instance(String id, String address, String pool, boolean blocked) throws Exception {
        put("instances", id, "{\"addresses\":[\"" + address + "\"],\"appServerPool\":\"" + pool + "\",\"blocked\":" + blocked + "}");
    }

    private static void state(int port, FailureState failureState, double load) throws Exception {
        HostState state = new HostState();
        state.state = failureState;
        state.es = new HostState.ExtendedStatus();
        state.es.systemLoad = load;
        AliveChecker.instance().states.put(host(port), state);
    }
}
