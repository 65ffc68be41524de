/*
 * Keeps one shared instance that, on a daemon timer, rebuilds from the cloud pool configuration
 * both a map of pool id to its servers and a map of server to pool ids, then starts an
 * asynchronous health check per server. Each check's callback stores that server's HostState,
 * which isAlive reads. Once disableAliveChecker is called, the maps are still rebuilt but no
 * checks run and every server counts as alive.
 */
package cz.fenvenia.proxy;

import cz.fenvenia.proxy.monitor.BytesCounter;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.brotherdiscovery.HostState;
import cz.winstrom.net.brotherdiscovery.HostStateAsyncCheck;
import cz.winstrom.net.server.brotherdiscovery.ConnectorImpl;
import cz.winstrom.net.server.cloud.Cloud;
import cz.winstrom.net.server.services.cloud.AppServerInfo;
import cz.winstrom.net.server.services.cloud.AppServerPoolInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.asynchttpclient.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliveChecker {
  private static final Logger LOG = LoggerFactory.getLogger(AliveChecker.class);

  private static final AliveChecker INSTANCE = new AliveChecker();

  public static final AliveChecker instance() {
    return INSTANCE;
  }

  public void disableAliveChecker() {
    isDisabled = true;
  }
  
  private boolean isDisabled = false;
  public final Map<HostAndPort, HostState> states = new ConcurrentHashMap<>();
  public final Map<HostAndPort, BytesCounter> byteCounts = new ConcurrentHashMap<>();
  public final Map<String, List<AppServerInfo>> appServerPoolToHosts = new ConcurrentHashMap<>();
  /**
   * Replaced as a whole each cycle by a new unmodifiable map, so readers see either the old or the
   * new mapping, never a half-built one.
   */
  protected Map<HostAndPort, List<String>> serversToAppPools = Collections.emptyMap();

  public void start() {
    // Daemon timer, so it does not keep the JVM running; first run after 500 ms, then every 30 s.
    // Throwable is caught because an exception escaping run would cancel a java.util.Timer.
    new Timer(true).schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          checkAllServers();
        } catch (Throwable e) {
          LOG.error("Uhandled exception", e);
        }
      }
    }, 500, 30_000);
  }

  public void checkAllServers() {
    Map<HostAndPort, List<String>> myServersToAppPools = new HashMap<>();
    List<AppServerPoolInfo> pools = Cloud.appServerPools().getAll();
    pools.forEach((pool) -> {
      AppServerInfo[] servers = pool.getServers();
      List<AppServerInfo> hosts = new ArrayList<>(servers.length);
      for (AppServerInfo server : servers) {
        HostAndPort hostAndPort = server.getHostAndPort();
        hosts.add(server);
        // A server listed in several pools collects every pool id, e.g. a host in pools A and B
        // maps to [A, B].
        if (myServersToAppPools.containsKey(hostAndPort)) {
          myServersToAppPools.get(hostAndPort).add(pool.getId());
        } else {
          List<String> list = new ArrayList<>();
          list.add(pool.getId());
          myServersToAppPools.put(hostAndPort, list);
        }
        // Called only to make sure each configured server has a counter; the result is unused.
        getByteCounter(hostAndPort);
      }
      appServerPoolToHosts.put(pool.getId(), Collections.unmodifiableList(hosts));
    });
    // Pools no longer configured are dropped.
    appServerPoolToHosts.keySet().removeIf(id -> pools.stream().noneMatch(pool -> pool.getId().equals(id)));
    // Published before pinging because ping reads this map to build its request parameters.
    this.serversToAppPools = Collections.unmodifiableMap(myServersToAppPools);
    if (!isDisabled) {
      pools.forEach((pool) -> {
        for (AppServerInfo server : pool.getServers()) {
          HostAndPort hostAndPort = server.getHostAndPort();
          ping(hostAndPort);
        }
      });
    }
  }

  private void ping(final HostAndPort hostAndPort) {
    ArrayList<Param> params = new ArrayList<>();
    serversToAppPools.get(hostAndPort).forEach((appId) -> {
      params.add(new Param("appPoolId", appId));
    });

    // The last known state is passed in, and the callback later overwrites it from the HTTP
    // client's thread.
    new HostStateAsyncCheck(ConnectorImpl.ASYNC_HTTP_CLIENT, hostAndPort, this.getState(hostAndPort), (HostState hostState) -> {
      states.put(hostAndPort, hostState);
    }).checkHostState(params);
  }

  public boolean isAlive(final HostAndPort hostAndPort) {
    if (isDisabled) {
      return true;
    }

    final HostState hs = states.get(hostAndPort);
    // A server with no check result yet is treated as alive.
    return hs != null ? hs.isOk() : true;
  }

  public BytesCounter getByteCounter(final HostAndPort hostAndPort) {
    // Counters are only added, never removed, so a server's count survives its removal from the
    // configuration.
    return this.byteCounts.computeIfAbsent(hostAndPort, h -> new BytesCounter());
  }
  
  public HostState getState(final HostAndPort hostAndPort){
    return this.states.get(hostAndPort);
  }
}
