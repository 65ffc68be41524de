/*
 * Tracks the traffic of one proxied connection. Each read and write adds its byte count to the
 * connection's own counters, to process-wide static totals and, after setBackendCounter, to a
 * per-backend counter shared by many connections. A read followed by the first write after it
 * yields a response-time sample, which is passed to ProxyMonitor under the current backend name.
 * The string fields are set by callers and are only stored and returned.
 */
package cz.fenvenia.proxy.monitor;

import cz.winstrom.util.FlexiContainer;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Spravuje monitorovani jednoho konkretniho connectionu.
 *
 *
 */
public class ByteCounterMonitor {

    /**
     * Counts monitors created. Nothing decreases it.
     */
    private static final AtomicLong GLOBAL_CONNECTION_COUNTER = new AtomicLong();

    /**
     * Total bytes read by every monitor in the process; the write total below works the same way.
     */
    private static final AtomicLong GLOBAL_READ_COUNTER = new AtomicLong();

    private static final AtomicLong GLOBAL_WRITE_COUNTER = new AtomicLong();

    private final AtomicLong readCounter = new AtomicLong();

    private final AtomicLong writeCounter = new AtomicLong();

    /**
     * Refers to the shared BytesCounter fields. They are null until setBackendCounter is called,
     * which must happen before getBackendRead or getBackendWritten.
     */
    private AtomicLong backendReadCounter;

    private AtomicLong backendWriteCounter;

    private String version;

    private String clientId;

    private String domain;

    private String port;

    private String username;

    private String companyId;

    private String instanceId;

    /**
     * Milliseconds of the latest read or write; both bytesRead and bytesWritten set it.
     */
    private long lastPacket;
    
    /**
     * Cas, kdy prijel posledni paket.
     * Lze pouzit pro ulozeni casu, kdy bylo neco precteno,
     * a nasledne urcit, jak dlouho trvalo, nez se neco zapsalo.
     */
    private long lastPacketRead;

    /**
     * Key for response-time samples; while it is null, ProxyMonitor.addSample ignores the sample.
     */
    private String backend;
    
    /**
     * Monitor proxy serveru.
     */
    private final ProxyMonitor proxyMonitor;
    
    /**
     * Set by each read and cleared by the next write, so a run of reads followed by a run of
     * writes gives exactly one sample.
     */
    private final AtomicBoolean reading = new AtomicBoolean(false);

    public ByteCounterMonitor() {
        // Looks up the process-wide ProxyMonitor once for each new connection.
        proxyMonitor = FlexiContainer.getMainComponent(ProxyMonitor.class);
        GLOBAL_CONNECTION_COUNTER.addAndGet(1);
    }

    public void bytesRead(long bytes) {
        reading.set(true);
        readCounter.addAndGet(bytes);
        GLOBAL_READ_COUNTER.addAndGet(bytes);
        // Each read moves lastPacketRead, so the sample measures from the last read before the
        // write. For example, reads at 1000 and 1200 and a write at 1500 give a sample of 300 ms.
        lastPacketRead = lastPacket = System.currentTimeMillis();
        if (backendReadCounter != null) {
            backendReadCounter.addAndGet(bytes);
        }
    }

    public void bytesWritten(long bytes) {
        // compareAndSet clears the flag atomically, so only the first write after a read takes a
        // measurement. Later writes in the same run record bytes only.
        boolean measure = reading.compareAndSet(true, false);
        writeCounter.addAndGet(bytes);
        GLOBAL_WRITE_COUNTER.addAndGet(bytes);
        lastPacket = System.currentTimeMillis();
        if (backendWriteCounter != null) {
            backendWriteCounter.addAndGet(bytes);
        }
        if (measure) {
            long time = lastPacket - lastPacketRead;
            proxyMonitor.addSample(backend, lastPacket, time);
        }
    }

    /**
     * Bytes counted before the backend was known are added to the shared counters here, so backend
     * totals cover the whole connection. Each call adds one connection and the current totals
     * again.
     */
    public void setBackendCounter(BytesCounter bc) {
        backendReadCounter = bc.read;
        backendWriteCounter = bc.written;
        bc.read.addAndGet(readCounter.get());
        bc.written.addAndGet(writeCounter.get());
        bc.connections.addAndGet(1);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBackend() {
        return backend;
    }

    public void setBackend(String backend) {
        this.backend = backend;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Before any packet has been read or written, this returns the epoch, since lastPacket is
     * still 0.
     */
    public Date getLastPacket() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastPacket);
        return cal.getTime();
    }

    public long getConnRead() {
        return readCounter.get();
    }

    public long getConnWritten() {
        return writeCounter.get();
    }

    public static long getGlobalConnCounter() {
        return GLOBAL_CONNECTION_COUNTER.get();
    }

    public long getBackendRead() {
        return backendReadCounter.get();
    }

    public long getBackendWritten() {
        return backendWriteCounter.get();
    }

    public static long getGlobalRead() {
        return GLOBAL_READ_COUNTER.get();
    }

    public static long getGlobalWritten() {
        return GLOBAL_WRITE_COUNTER.get();
    }
}
