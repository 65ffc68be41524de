/*
 * Routes a client address to an application server. findCorrectServer looks the address up in the
 * cloud instance registry and returns a marker host when the lookup throws or the instance is
 * blocked. Otherwise it collects the alive servers of the instance's pool whose role suits the
 * connection type, and falls back once to the pool's fallback pool. getBestOne then reuses the
 * server remembered for that instance in the per-type map, or picks the least loaded server and
 * records it with a timestamp. A remembered choice is kept for two hours, after which it is
 * dropped by a random draw that becomes certain at six hours of age.
 */
package cz.fenvenia.proxy.netty;

import cz.fenvenia.proxy.AliveChecker;
import cz.fenvenia.proxy.ConnectionType;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.brotherdiscovery.HostState;
import cz.winstrom.net.server.CurrentHostAndPort;
import cz.winstrom.net.server.cloud.AppServerRole;
import cz.winstrom.net.server.cloud.Cloud;
import cz.winstrom.net.server.cloud.InstanceNotFoundException;
import cz.winstrom.net.server.services.cloud.AppServerInfo;
import cz.winstrom.net.server.services.cloud.AppServerPoolInfo;
import cz.winstrom.net.server.services.cloud.InstanceInfo;
import cz.winstrom.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple utility class.
 *
 * Pooled application servers are picked per instance and connection type, and the choice is
 * remembered for a while so an instance keeps landing on the same server.
 */
public final class ServerDetector {
    private static final Logger LOG = LoggerFactory.getLogger(ServerDetector.class);


    /**
     * Marker hosts returned instead of a real server; they are built in the static block below.
     */
    public static final HostAndPort FALLBACK_HOST;
    public static final HostAndPort INVALID_HOST;
    public static final HostAndPort BLOCKED_HOST;

    /**
     * je potreba 2 hodiny aby pamatoval zvoleny server s jistotou.
     */
    private final static int INITIAL_SAFE_PERIOD = 2 * 60 * 60;

    /**
     * po 15 minutach snizujeme sanci, ze si zvoleny server zapamatuje.
     */
    private final static int RECHECK_SAFE_PERIOD = 15 * 60;
    /**
     * In seconds; shouldBeForgotten divides age by (MAX_REMEMBER_TIME - INITIAL_SAFE_PERIOD), i.e.
     * six hours, so forgetting is certain at six hours of age.
     */
    private final static int MAX_REMEMBER_TIME = 8 * 60 * 60;

    /**
     * Keyed by instance id, one map per connection type; as weak maps they may drop an entry once
     * its key string is no longer referenced elsewhere. Used only under getBestOne's lock.
     */
    public static final WeakHashMap<String, HostAndPortWithTime> PREFERRED_HOSTS_WEB = new WeakHashMap<>();
    public static final WeakHashMap<String, HostAndPortWithTime> PREFERRED_HOSTS_WUI = new WeakHashMap<>();
    public static final WeakHashMap<String, HostAndPortWithTime> PREFERRED_HOSTS_CLIENT = new WeakHashMap<>();

    static {
        // HostAndPort.from declares a checked WSBusinessException, so it is wrapped and a parse
        // failure makes class initialisation fail.
        try {
            FALLBACK_HOST = HostAndPort.from("www-fallback.cloud.example:80");
            INVALID_HOST = HostAndPort.from("www-invalid.cloud.example:80");
            BLOCKED_HOST = HostAndPort.from("www-blocked.cloud.example:80");
        } catch (WSBusinessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * instanceId is set only for a known, unblocked instance; host is filled only together with
     * one of the marker hosts; server stays null when the instance has no pool.
     */
    public static final class Result {
        public String instanceId;
        public HostAndPort server;
        public String host;
    }

    private ServerDetector() {
    }

    /**
     * A server qualifies only if alive, not ignored, and of a role matching the type: UNIVERSAL
     * serves every type, HTTP only WEB, WUI only WUI, JDBC both CLIENT and JDBC. An unknown pool
     * is logged and yields an empty list.
     */
    private static List<AppServerInfo> getPossibleHosts(String appServerPool, ConnectionType type, boolean useFallback) {
        final AppServerPoolInfo info = Cloud.appServerPools().getById(appServerPool);
        if (info == null) {
            LOG.error("Unknown application pool {}", appServerPool);
            return Collections.emptyList();
        }

        final AppServerInfo[] hosts = info.getServers();
        if ((hosts == null) || (hosts.length == 0)) {
            return Collections.emptyList();
        }

        final List<AppServerInfo> possibleHosts = new ArrayList<>(hosts.length);
        for (AppServerInfo s : hosts) {
            if (!AliveChecker.instance().isAlive(s.getHostAndPort())) {
                continue;
            }

            if ((s.getRole() == AppServerRole.UNIVERSAL)
                    || ((s.getRole() == AppServerRole.HTTP) && (type == ConnectionType.WEB))
                    || ((s.getRole() == AppServerRole.WUI) && (type == ConnectionType.WUI))
                    || ((s.getRole() == AppServerRole.JDBC) && ((type == ConnectionType.CLIENT) || (type == ConnectionType.JDBC)))) {
                if (!s.getIgnore()) {
                    possibleHosts.add(s);
                }
            }
        }
        if (possibleHosts.isEmpty() && useFallback) {
            String fallbackAppPoolId = info.getFallbackAppPoolId();
            if ((fallbackAppPoolId != null) && !fallbackAppPoolId.isEmpty()) {
                // Passing false allows a single hop, so fallback pools that point at each other
                // cannot recurse endlessly.
                return ServerDetector.getPossibleHosts(fallbackAppPoolId, type, false);
            }
        }
        return possibleHosts;
    }

    /**
     * The list must not be empty. Picks the lowest system load; on a tie the earlier server wins.
     * A server not yet checked has no load and loses to any that has one.
     */
    private static HostAndPort chooseTheMostIdle(List<AppServerInfo> possibleHosts) {
        HostAndPort selectedHost = possibleHosts.get(0).getHostAndPort();
        if (possibleHosts.size() == 1) {
            return selectedHost;
        }
        // Example: loads [unknown, 0.7, 0.4] start minLoad at MAX_VALUE, then 0.7 wins, then 0.4;
        // a later server with no state is never selected.
        HostState state = AliveChecker.instance().getState(selectedHost);

        // TODO: radsi porovnavat podle pomeru task.queue.size z erv status :).
        Double minLoad = (state != null) ? state.es.systemLoad : Double.MAX_VALUE;
        for (AppServerInfo server: possibleHosts.subList(1, possibleHosts.size())) {
            state = AliveChecker.instance().getState(server.getHostAndPort());
            if ((state != null) && (state.es.systemLoad < minLoad)) {
                selectedHost = server.getHostAndPort();
                minLoad = state.es.systemLoad;
            }
        }
        return selectedHost;
    }

    /**
     * Prefers servers with the dedicated role, then UNIVERSAL ones, then the whole list; the list
     * is non-empty because getBestOne returns before calling this on an empty one.
     */
    private static HostAndPort chooseClient(List<AppServerInfo> possibleHosts, AppServerRole role) {
        List<AppServerInfo> roleHosts = filterHostsByRole(possibleHosts, role);
        if (roleHosts.size() > 0) {
            return chooseTheMostIdle(roleHosts);
        }
        List<AppServerInfo> universalHosts = filterHostsByRole(possibleHosts, AppServerRole.UNIVERSAL);
        if (universalHosts.size() > 0) {
            return chooseTheMostIdle(universalHosts);
        }
        return chooseTheMostIdle(possibleHosts);
    }

    private static List<AppServerInfo> filterHostsByRole(List<AppServerInfo> hosts, AppServerRole role) {
        List<AppServerInfo> result = new ArrayList<>(hosts.size());
        for (AppServerInfo info: hosts) {
            if (role == info.getRole()) {
                result.add(info);
            }
        }
        return result;
    }


    /**
     * Synchronized on the class, which serialises every access to the three maps; CLIENT and JDBC
     * share one map. A remembered server is reused only if it is still in possibleHosts, so a
     * dead, ignored or mismatched server is replaced by a fresh choice.
     */
    private static synchronized HostAndPort getBestOne(String instanceId, ConnectionType type, List<AppServerInfo> possibleHosts) {
        WeakHashMap<String, HostAndPortWithTime> map;
        if ((type == ConnectionType.CLIENT) || (type == ConnectionType.JDBC)) {
            map = PREFERRED_HOSTS_CLIENT;
        } else if (type == ConnectionType.WUI) {
            map = PREFERRED_HOSTS_WUI;
        } else {
            map = PREFERRED_HOSTS_WEB;
        }
        HostAndPortWithTime hpw = map.get(instanceId);
        if (hpw != null) {
            for (AppServerInfo s : possibleHosts) {
                if (s.getHostAndPort().equals(hpw.hostAndPort)) {
                    // shouldBeForgotten updates lastChecked, so it is called at most once per
                    // lookup, and only for a server still available.
                    if (!hpw.shouldBeForgotten()) {
                        return s.getHostAndPort();
                    } else {
                        LOG.info("Forgetting AppServer for Instance: {}", instanceId);
                    }
                    break;
                }
            }
        }

        // null here makes findCorrectServer substitute FALLBACK_HOST.
        if (possibleHosts.isEmpty()) {
            return null;
        }

        final HostAndPort host;
        if (ConnectionType.CLIENT.equals(type) || ConnectionType.JDBC.equals(type)) {
            host = chooseClient(possibleHosts, AppServerRole.JDBC);
        } else if (ConnectionType.WUI.equals(type)) {
            host = chooseClient(possibleHosts, AppServerRole.WUI);
        } else {
            host = chooseTheMostIdle(possibleHosts);
        }
        // A new entry resets the assignment time, so even if the same server is picked again it
        // gets a fresh two-hour safe period.
        map.put(instanceId, new HostAndPortWithTime(host, new Date()));
        return host;

    }

    public static Result findCorrectServer(HostAndPort hostAndPort, ConnectionType type) throws WSBusinessException {
        Result result = new Result();
        String instanceId = null;
        try {
            instanceId = Cloud.instanceRegistry().findByAddress(hostAndPort);
        } catch (InstanceNotFoundException e) {
            result.server = INVALID_HOST;
            result.host = result.server.getHost();
        }
        // Set on every call after the registry lookup, including calls that end with the invalid
        // host.
        CurrentHostAndPort.set(hostAndPort);

        if (instanceId != null) {
            final InstanceInfo ii = Cloud.instanceRegistry().get(instanceId);
            // isBlocked returns a Boolean; the null check avoids an unboxing failure and treats
            // null as not blocked.
            if ((ii.isBlocked() != null) && ii.isBlocked()) {
                result.server = BLOCKED_HOST;
                result.host = result.server.getHost();
            } else {
                result.instanceId = instanceId;

                String appServerPool = ii.getAppServerPool();
                if (appServerPool != null) {
                    List<AppServerInfo> possibleHosts = getPossibleHosts(appServerPool, type, true);
                    result.server = getBestOne(instanceId, type, possibleHosts);
                    if (result.server == null) {
                        result.server = FALLBACK_HOST;
                        result.host = result.server.getHost();
                    }
                }
            }
        }
        return result;
    }



    /**
     * A remembered choice with its assignment time; lastChecked equals assigned until the first
     * forgetting draw.
     */
    private static class HostAndPortWithTime {
        private final HostAndPort hostAndPort;
        private final Date assigned;
        private Date lastChecked;

        public HostAndPortWithTime(HostAndPort hostAndPort, Date assigned) {
            this.hostAndPort = hostAndPort;
            this.assigned = assigned;
            this.lastChecked = assigned;
        }

        /**
         * Within two hours of assignment the choice is always kept; after the first draw, further
         * draws happen at most every fifteen minutes. The chance is age divided by six hours: at
         * three hours it is 0.5, and at six hours or more it reaches 1 and forgetting is certain.
         * Below 1, Math.random() in [0,1) is compared, so forgetting happens when the random value
         * does not exceed the chance.
         */
        public boolean shouldBeForgotten() {
            if (isBeforePeriod(INITIAL_SAFE_PERIOD, assigned)) {
                return false;
            }
            // The constructor stores the same Date in both fields, so this skips the
            // fifteen-minute wait until a draw has happened once.
            if (!assigned.equals(lastChecked)) {
                if (isBeforePeriod(RECHECK_SAFE_PERIOD, lastChecked)) {
                    return false;
                }
            }

            // maji jsme sanci si zapamatovat
            Date now = new Date();
            // Recorded before the draw, so the next draw waits fifteen minutes even when this one
            // keeps the server.
            lastChecked = now;

            double diff = now.getTime() - assigned.getTime();
            double chance = diff / (TimeUnit.SECONDS.toMillis(MAX_REMEMBER_TIME) - TimeUnit.SECONDS.toMillis(INITIAL_SAFE_PERIOD));
            if (chance >= 1) {
                return true;
            }

            double rand = Math.random();
            return chance >= rand;
        }

        /**
         * True when date lies within the last period seconds; with period 900, a date ten minutes
         * ago gives true and one twenty minutes ago gives false.
         */
        private boolean isBeforePeriod(int period, Date date) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, -period);
            Date safeTime = c.getTime();
            return date.after(safeTime);
        }
    }
}
