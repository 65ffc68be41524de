/*
 * Tests BackendStatistics with chosen timestamps, ProxyMonitor built from FenveNiaProxy.OPTIONS
 * with and without -x, and MonitorToDisplay's HTML writers against the cloud data and AliveChecker
 * states. The expected values in the assertions carry the rules: averages weighted by elapsed
 * time, histogram buckets that double, hourly slots that are reused, clean-up of stale backends,
 * and the marks the writers make.
 */
package cz.fenvenia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.fenvenia.proxy.monitor.BackendStatistics;
import cz.fenvenia.proxy.monitor.ProxyMonitor;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.brotherdiscovery.FailureState;
import cz.winstrom.net.brotherdiscovery.HostState;
import cz.winstrom.net.server.cloud.Cloud;

import org.apache.commons.cli.DefaultParser;
import org.junit.jupiter.api.Test;

/**
 * The rules under the monitoring pages: response-time statistics and the marks the writers make.
 */
class StatisticsTest {

    private static final long HOUR = 3_600_000L;

    @Test
    void firstSampleThenTimeWeightedAverages() {
        BackendStatistics bs = new BackendStatistics("b");
        // The first sample sets both averages to its own value.
        bs.addSample(1_000_000, 100);
        assertEquals(100, bs.getAverageMs());
        assertEquals(100, bs.getAverageS());
        bs.addSample(1_002_000, 400);
        // The old average weighs 1 and the new sample weighs the 2000 elapsed ms: (100 + 800000) /
        // 2001 = 399 in integer division. In seconds the weight is 2, giving (100 + 800) / 3 =
        // 300.
        assertEquals((100 + 2000 * 400) / 2001, bs.getAverageMs());
        assertEquals((100 + 2 * 400) / 3, bs.getAverageS());
        assertEquals(100, bs.getMin());
        assertEquals(400, bs.getMax());
        assertEquals(2, bs.getCount());
    }

    @Test
    void histogramBucketsDoubleFromEight() {
        BackendStatistics bs = new BackendStatistics("b");
        long time = 1;
        for (long value : new long[] { 8, 9, 100, 1024, 1025, 99_999 }) {
            bs.addSample(time++, value);
        }
        // Upper bounds are inclusive and double from 8: 8 falls in the first bucket and 9 in the
        // second (≤16). 100 falls in the fifth (≤128) and 1024 in the eighth. 1025 and 99 999 both
        // go to the ninth, which takes everything above 1024.
        assertArrayEquals(new long[] { 1, 1, 0, 0, 1, 0, 0, 1, 2 }, bs.getHistogram());
    }

    @Test
    void hourlySlotsAverageTheHourAndStartAgainTwoDaysOn() {
        BackendStatistics bs = new BackendStatistics("b");
        bs.addSample(1000 * HOUR, 10);
        bs.addSample(1000 * HOUR + 1, 30);
        // Hour 1000 since the epoch picks its slot by modulo. The samples at hour 1048 must land
        // in the same slot, so HOURS_STORED has to divide 48.
        int slot = 1000 % BackendStatistics.HOURS_STORED;
        // 10 and 30 within the same hour give an average of 20 and a count of 2.
        assertEquals(20, bs.getHourlyAverages()[slot]);
        assertEquals(2, bs.getHourlyCounts()[slot]);
        bs.addSample(1048 * HOUR, 50);
        // A sample 48 hours on replaces the slot's old values instead of adding to them.
        assertEquals(50, bs.getHourlyAverages()[slot]);
        assertEquals(1, bs.getHourlyCounts()[slot]);
    }

    @Test
    void monitorOffIgnoresSamplesAndCleanUpDropsStaleBackends() throws Exception {
        ProxyMonitor off = monitor();
        off.addSample("b", 1, 1);
        // Without -x the sample is dropped, and asking for statistics throws.
        assertThrows(IllegalStateException.class, () -> off.getBackendStatistics("b"));

        ProxyMonitor on = monitor("-x");
        long now = System.currentTimeMillis();
        // 32 days old; run() is expected to drop this backend but keep the one sampled now.
        on.addSample("stale", now - 32 * 24 * HOUR, 5);
        on.addSample("fresh", now, 5);
        on.run();
        // A dropped backend is expected to come back as empty statistics, not as an exception.
        assertEquals(0, on.getBackendStatistics("stale").getCount());
        assertEquals(1, on.getBackendStatistics("fresh").getCount());
    }

    @Test
    void writersMarkMissingHoursSharesAndVersionMismatch() throws Exception {
        Fixture.cloud();
        MonitorToDisplay display = new MonitorToDisplay(Cloud.appServerPools(), monitor("-x"), Cloud.instanceRegistry());
        BackendStatistics bs = new BackendStatistics("b");
        bs.addSample(System.currentTimeMillis(), 42);
        StringBuilder buf = new StringBuilder();
        display.writeAverages(buf, bs);
        // With one sample taken now, the table starts at hour -47 with no data and ends at hour 0
        // showing 42.
        assertTrue(buf.toString().startsWith("<table><tr><td><b>-47:</b></td><td>n-a</td>"), buf.toString());
        assertTrue(buf.toString().contains("<td><b>0:</b></td><td>42</td>"), buf.toString());

        buf = new StringBuilder();
        // The second argument is the total, 10. Bucket shares are 5/10 = 50%, 3/10 = 30% and 2/10
        // = 20%, with running sums of 50%, 80% and 100%.
        display.writeHistogram(buf, 10, new long[] { 5, 3, 0, 0, 0, 0, 0, 0, 2 });
        assertTrue(buf.toString().contains("&lt; 8 ms: </b></td><td>50%</td><td><span style=\"color: green\">50%"), buf.toString());
        assertTrue(buf.toString().contains("&lt; 16 ms: </b></td><td>30%</td><td><span style=\"color: red\">80%"), buf.toString());
        assertTrue(buf.toString().contains("more ms: </b></td><td>20%</td><td><span style=\"color: red\">100%"), buf.toString());

        Fixture.put(Fixture.couch(), "appserverpools", "versions", "{\"servers\":[" + Fixture.server(31, "v1", "UNIVERSAL") + ","
                + Fixture.server(32, "v2", "UNIVERSAL") + "," + Fixture.server(33, "v3", "UNIVERSAL") + "]}");
        version(31, "1.0");
        version(32, "2.0");
        version(33, "2.0");
        buf = new StringBuilder();
        display.writeServers(buf, "versions");
        assertTrue(buf.toString().contains("(v1)</th><td>OK</td>"), buf.toString());
        // Only v2 is expected to be marked, even though v3 carries the same version 2.0; v1 with
        // 1.0 stays OK.
        assertTrue(buf.toString().contains("(v2)</th><td><span style=\"color:red\">VERSION_MISMATCH</span>"), buf.toString());
        assertTrue(buf.toString().contains("(v3)</th><td>OK</td>"), buf.toString());
    }

    private static ProxyMonitor monitor(String... args) throws Exception {
        // Parses args, for example "-x", with the proxy's own option set, so the monitor sees the
        // same flags as at a real start.
        return new ProxyMonitor(new DefaultParser().parse(FenveNiaProxy.OPTIONS, args));
    }

    private static void version(int port, String version) throws Exception {
        HostState state = new HostState();
        state.state = FailureState.OK;
        // Unlike the state helper in ServerDetectorTest, this one sets lastCheck, so the server
        // counts as checked now.
        state.lastCheck = new java.util.Date();
        state.es = new HostState.ExtendedStatus();
        state.es.version = version;
        AliveChecker.instance().states.put(HostAndPort.from("127.0.0.1:" + port), state);
    }
}
