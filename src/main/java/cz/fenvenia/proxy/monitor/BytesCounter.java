/*
 * Holds shared per-backend totals of bytes read, bytes written and connections. Many
 * ByteCounterMonitor instances update these atomic fields concurrently.
 */
package cz.fenvenia.proxy.monitor;

import java.util.concurrent.atomic.AtomicLong;

public class BytesCounter {

    public final AtomicLong read = new AtomicLong();

    public final AtomicLong written = new AtomicLong();

    public final AtomicLong connections = new AtomicLong();

}
