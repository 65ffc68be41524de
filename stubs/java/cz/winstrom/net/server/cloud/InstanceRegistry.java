package cz.winstrom.net.server.cloud;

import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.server.services.cloud.InstanceInfo;
import cz.winstrom.service.WSBusinessException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;

/**
 * Stand-in for the maker's cloud instance registry, read from the CouchDB database instances on
 * every call.
 */
public class InstanceRegistry {

    private final CouchDbConnector db;
    private final Map<String, String> ids = new ConcurrentHashMap<>();

    public InstanceRegistry(CouchDbConnector db) {
        this.db = db;
    }

    /**
     * The id of the instance whose addresses hold hostAndPort; addresses that are not "host:port"
     * are skipped.
     */
    public String findByAddress(HostAndPort hostAndPort) throws InstanceNotFoundException {
        for (InstanceInfo instance : db.queryView(new ViewQuery().allDocs().includeDocs(true), InstanceInfo.class)) {
            if (instance.getId().startsWith("_design/") || instance.getAddresses() == null) {
                continue;
            }
            for (String address : instance.getAddresses()) {
                try {
                    if (HostAndPort.from(address).equals(hostAndPort)) {
                        // the same string every time: callers key WeakHashMaps by it, as the registry holds its instances
                        return ids.computeIfAbsent(instance.getId(), id -> id);
                    }
                } catch (WSBusinessException e) {
                    // not an address
                }
            }
        }
        throw new InstanceNotFoundException("No instance for " + hostAndPort);
    }

    /**
     * Null when there is no such instance.
     */
    public InstanceInfo get(String id) {
        return db.find(InstanceInfo.class, id);
    }
}
