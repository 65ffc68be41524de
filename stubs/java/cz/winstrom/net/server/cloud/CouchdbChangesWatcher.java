package cz.winstrom.net.server.cloud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ektorp.CouchDbConnector;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.ChangesFeed;
import org.ektorp.changes.DocumentChange;
import org.picocontainer.Startable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's CouchDB changes watcher: follows the changes feed of the database
 * central on a daemon thread and tells the listeners when the document firewall changes.
 */
public class CouchdbChangesWatcher implements Startable {

    private static final Logger LOG = LoggerFactory.getLogger(CouchdbChangesWatcher.class);

    private static final int HEARTBEAT_MS = 5000;

    private final CouchDbConnector db;

    private final List<Runnable> firewallListeners = new CopyOnWriteArrayList<>();

    private volatile boolean running;

    private Thread thread;

    public CouchdbChangesWatcher(CouchDbConnector db) {
        this.db = db;
    }

    public void addFirewallChangedListener(Runnable listener) {
        firewallListeners.add(listener);
    }

    @Override
    public synchronized void start() {
        running = true;
        thread = new Thread(this::watch, "couchdb-changes-" + db.getDatabaseName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Follows the feed from the database's update seq; a broken feed is reopened a second later
     * from the last change seen.
     */
    private void watch() {
        String since = null;
        while (running) {
            try {
                if (since == null) {
                    since = db.getDbInfo().getUpdateSeqAsString();
                }
                ChangesFeed feed = db.changesFeed(new ChangesCommand.Builder().continuous(true).since(since)
                        .heartbeat(HEARTBEAT_MS).build());
                try {
                    while (running) {
                        // ektorp's feed also throws InterruptedException when its connection ends
                        DocumentChange change = feed.next();
                        since = change.getStringSequence();
                        if ("firewall".equals(change.getId())) {
                            fireFirewallChanged();
                        }
                    }
                } finally {
                    feed.cancel();
                }
            } catch (Exception e) {
                if (!running) {
                    return;
                }
                LOG.warn("Changes feed of {} broke ({}), reopening in 1 s", db.getDatabaseName(), e.toString());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void fireFirewallChanged() {
        for (Runnable listener : firewallListeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LOG.error("Firewall change listener failed", e);
            }
        }
    }
}
