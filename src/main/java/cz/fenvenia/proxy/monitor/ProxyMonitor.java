/*
 * Keeps response-time statistics per backend name when extra statistics are enabled on the command
 * line. Samples from connection monitors arrive through addSample, which creates BackendStatistics
 * for a new name on demand. Each timer run removes backends without samples in the last 31 days.
 * With statistics disabled, addSample does nothing, while getBackendStatistics and cleanUp throw
 * IllegalStateException.
 */
package cz.fenvenia.proxy.monitor;

import cz.fenvenia.proxy.FenveNiaProxy;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitorovani vsech backendu.
 *
 *
 */
public class ProxyMonitor extends TimerTask {

    static final Logger LOG = LoggerFactory.getLogger(ProxyMonitor.class);

    /**
     * Statistiky pro jednotlive backendy.
     */
    private final ConcurrentMap<String, BackendStatistics> statistics;

    /**
     * Pokud je zapnuto, sbiraji se rozsirene statistiky.
     */
    private final boolean enabled;

    public ProxyMonitor(CommandLine cl) {
        statistics = new ConcurrentHashMap<>(32);
        // The assignment inside the condition sets the final flag and picks the log message in one
        // step.
        if (enabled = cl.hasOption(FenveNiaProxy.OPT_EXTRA_STATS)) {
            LOG.info("Extra statistics enabled.");
        } else {
            LOG.info("Extra statistics disabled.");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void checkEnabled() {
        if (!isEnabled()) {
            throw new IllegalStateException("Extra statistics are disabled.");
        }
    }

    public BackendStatistics getBackendStatistics(String backendName) {
        checkEnabled();
        // computeIfAbsent creates the entry atomically, so concurrent first samples for one
        // backend share a single instance.
        return statistics.computeIfAbsent(backendName, name -> new BackendStatistics(name));
    }

    public void cleanUp() {
        checkEnabled();
        // odstrani statistiky bez vzorku za poslednich 31 dni
        long timeToClean = System.currentTimeMillis() - 2_678_400_000L;
        // Removing entries during forEach is allowed on ConcurrentHashMap, because its weakly
        // consistent iteration does not throw.
        statistics.forEach((k,v) -> {
            // lastSampleTime stays 0 until the first sample, so an entry that was never sampled is
            // always older than the cutoff and is removed.
            if (v.getLastSampleTime() < timeToClean) {
                statistics.remove(k);
            }
        });
    }

    public void addSample(String backendName, long time, long value) {
        // A connection with no backend yet has a null name, and its sample is dropped.
        if (backendName != null && isEnabled()) {
            getBackendStatistics(backendName).addSample(time, value);
        }
    }

    @Override
    public void run() {
        // Each timer run only performs cleanUp, which requires statistics to be enabled.
        cleanUp();
    }

}
