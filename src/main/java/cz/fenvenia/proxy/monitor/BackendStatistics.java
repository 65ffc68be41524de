package cz.fenvenia.proxy.monitor;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendStatistics {

    private static final Logger LOG = LoggerFactory.getLogger(BackendStatistics.class);

    /**
     * Hourly slots form a ring of 48 entries, covering two days.
     */
    public static final int HOURS_STORED = 48;

    /**
     * minuly prumer v ms.
     */
    private long averageMs = 0;

    /**
     * minuly prumer v s.
     */
    private long averageS = 0;

    /**
     * cas posledniho vzorku.
     */
    private final AtomicLong lastSampleTime = new AtomicLong();

    /**
     * posledni vzorek.
     */
    private long lastSample = 0;

    /**
     * Nejvetsi hodnota.
     */
    private long max;

    /**
     * Nejmensi hodnota.
     */
    private long min;

    /**
     * Backend, na ktery se vztahuje.
     */
    private final String name;

    /**
     * Pocet vzorku.
     */
    private long count = 0;

    /**
     * Index 0 odpovida hodnotam do 8, kazdy dalsi index
     * zdvojnasobuje horni mez, posledni index obsahuje vse ostatni.
     */
    private final long[] histogram = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Hodinove prumery.
     */
    private final long[] hourlyAverages;

    /**
     * Pocet vzorku pro prumery v hourlyAverages.
     */
    private final long[] hourlyCounts;

    /**
     * Time of the last sample written into each hourly slot. It decides whether the slot still
     * holds the current hour.
     */
    private final long[] hourlyTimes;

    public BackendStatistics(String name) {
        this.name = name;
        hourlyAverages = new long[HOURS_STORED];
        hourlyCounts = new long[HOURS_STORED];
        hourlyTimes = new long[HOURS_STORED];
        for (int x = 0; x < HOURS_STORED; x++) {
            hourlyAverages[x] = 0;
            hourlyCounts[x] = 0;
            hourlyTimes[x] = 0;
        }
    }

    /**
     * Buckets: index 0 holds values up to 8, then up to 16, 32, ... 1024 at index 7. Index 8 holds
     * everything above 1024. For example, 100 lands at index 4, whose limit is 128.
     */
    private void addToHistogram(long v) {
        int idx = 0;
        int lim = 8;
        int hlen = histogram.length-1;
        while (idx < hlen && v > lim) {
            idx++;
            lim <<= 1;
        }
        histogram[idx]++;
    }

    /**
     * Updates every statistic under this object's lock. A lastSampleTime of 0 marks "no sample
     * yet". A sample stamped at time 0 therefore makes the next one count as first again.
     */
    public synchronized void addSample(long time, long value) {
        long lst = lastSampleTime.getAndSet(time);
        if (lst == 0) {
            // je to v poradi prvni vzorek, nastavim prumery i extremy na jeho hodnotu
            averageMs = value;
            averageS = value;
            max = value;
            min = value;
        } else {
            // aktualizuju maximum a minimum
            if (max < value) {
                max = value;
            }
            if (min > value) {
                min = value;
            }
            // realny cas mezi poslednim vzorkem a tim novym
            long thist = 1 + time - lst;
            // A gap under 1000 ms gives thistS = 1, so averageS stays unchanged. For example, a
            // 2500 ms gap gives 1 + 2 = 3.
            long thistS = 1 + (time - lst) / 1000L;
            // thist can only be 0 when time is exactly 1 ms before the previous sample.
            if (thist == 0) {
                LOG.warn("Vychazi deleni 0 (ms)! time = {}, lastSampleTime = {}", time, lst);
                thist = 1;
            }
            if (thistS == 0) {
                LOG.warn("Vychazi deleni 0 (s)! time = {}, lastSampleTime = {}", time, lst);
                thistS = 1;
            }
            // stary prumer ma vahu 1, novy vzorek dostane vahu podle uplynuleho casu
            averageMs = (averageMs + (thist-1)*value) / thist;
            averageS = (averageS + (thistS-1)*value) / thistS;
        }
        addToHistogram(value);
        lastSample = value;
        count++;
        // zjistim, v jake je teoreticke hodine
        int thour = (int) ((time / 3600000L) % HOURS_STORED);
        // pokud je zaznam starsi nez hodina
        if (time - hourlyTimes[thour] > 3600000L) {
            // reset
            hourlyAverages[thour] = 0;
            hourlyCounts[thour] = 0;
        }
        hourlyTimes[thour] = time;
        // prumer pro hodinu
        long havg = (hourlyAverages[thour] * hourlyCounts[thour] + value) / (hourlyCounts[thour] + 1);
        hourlyAverages[thour] = havg;
        hourlyCounts[thour]++;
    }

    public long getAverageMs() {
        return averageMs;
    }

    public long getAverageS() {
        return averageS;
    }

    public long getLastSample() {
        return lastSample;
    }

    public long getMax() {
        return max;
    }

    public long getLastSampleTime() {
        return lastSampleTime.get();
    }

    public String getBackendName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public long getMin() {
        return min;
    }

    /**
     * Returns the live internal arrays, not copies. Callers see later updates and must not modify
     * them.
     */
    public long[] getHistogram() {
        return histogram;
    }

    public long[] getHourlyAverages() {
        return hourlyAverages;
    }

    public long[] getHourlyCounts() {
        return hourlyCounts;
    }

    public long[] getHourlyTimes() {
        return hourlyTimes;
    }
}
