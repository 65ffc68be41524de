package cz.winstrom.net.server.cloud;

import cz.winstrom.net.server.services.cloud.AppServerPoolInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;

/**
 * Stand-in for the maker's application server pool registry, read from the CouchDB database
 * appserverpools on every call.
 */
public class AppServerPools {

    private final CouchDbConnector db;

    public AppServerPools(CouchDbConnector db) {
        this.db = db;
    }

    public List<AppServerPoolInfo> getAll() {
        return db.queryView(new ViewQuery().allDocs().includeDocs(true), AppServerPoolInfo.class).stream()
                .filter(pool -> !pool.getId().startsWith("_design/")).collect(Collectors.toList());
    }

    /**
     * Null when there is no such pool.
     */
    public AppServerPoolInfo getById(String id) {
        return db.find(AppServerPoolInfo.class, id);
    }
}
