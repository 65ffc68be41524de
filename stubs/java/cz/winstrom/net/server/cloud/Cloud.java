package cz.winstrom.net.server.cloud;

import cz.winstrom.api.CloudConfig;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.http.HttpClient;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;
import org.picocontainer.MutablePicoContainer;

/**
 * Stand-in for the maker's cloud setup: connects to the CouchDB with the cloud data and registers
 * the services reading it.
 */
public final class Cloud {

    private static volatile AppServerPools appServerPools;

    private static volatile InstanceRegistry instanceRegistry;

    private Cloud() {
    }

    /**
     * Throws, having registered nothing, when CouchDB does not answer.
     */
    public static void init(MutablePicoContainer container, CloudConfig config) throws Exception {
        HttpClient http = new StdHttpClient.Builder().host(config.getCouchdbHost()).port(config.getCouchdbPort())
                .enableSSL(config.isCouchdbUseSsl()).build();
        CouchDbConnector central;
        AppServerPools pools;
        InstanceRegistry registry;
        try {
            CouchDbInstance couch = new StdCouchDbInstance(http);
            couch.getAllDatabases();
            pools = new AppServerPools(couch.createConnector("appserverpools", true));
            registry = new InstanceRegistry(couch.createConnector("instances", true));
            central = couch.createConnector("central", true);
        } catch (RuntimeException e) {
            http.shutdown();
            throw e;
        }
        container.addComponent(pools);
        container.addComponent(registry);
        container.addComponent(new MultiplexingCentralServerDatabase(central));
        container.addComponent(new CouchdbChangesWatcher(central));
        appServerPools = pools;
        instanceRegistry = registry;
    }

    public static AppServerPools appServerPools() {
        return appServerPools;
    }

    public static InstanceRegistry instanceRegistry() {
        return instanceRegistry;
    }
}
