package cz.winstrom.net.server.database;

/**
 * Stand-in for the maker's database connection manager. The proxy only registers it in the
 * container, so it has nothing in it.
 */
public class ServerDbConnManager {
}
