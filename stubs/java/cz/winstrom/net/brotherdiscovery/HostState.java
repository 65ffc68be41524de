package cz.winstrom.net.brotherdiscovery;

import java.util.Date;

/**
 * Stand-in for the maker's result of one application server health check, made by
 * {@link HostStateAsyncCheck}.
 */
public class HostState {

    public FailureState state;

    /** The status the server last reported; null until one check succeeds. */
    public ExtendedStatus es;

    public Date lastCheck;

    /** Null until one check succeeds. */
    public Date lastSuccess;

    public long requestTimeInMs;

    /** Failed checks since the last success. */
    public int failureCount;

    public boolean isOk() {
        return state == FailureState.OK;
    }

    /**
     * The status JSON of an application server's {@code /status} page.
     */
    public static class ExtendedStatus {

        public String version;

        public Double systemLoad;

        public int loggedUser;

        /** Milliseconds. */
        public long uptime;

        /** Bytes. */
        public long memoryUsed;

        /** Bytes. */
        public long memoryHeap;

        public String getUptime() {
            return DisplayTool.formatDifference(new Date(0), new Date(uptime));
        }

        public String getMemoryUsedAsString() {
            return DisplayTool.formatBytes(memoryUsed, true);
        }

        public String getMemoryHeapAsString() {
            return DisplayTool.formatBytes(memoryHeap, true);
        }
    }
}
