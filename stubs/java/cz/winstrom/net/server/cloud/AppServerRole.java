package cz.winstrom.net.server.cloud;

/**
 * Stand-in for the maker's application server role: the kinds of connection a server takes.
 */
public enum AppServerRole {
    UNIVERSAL, HTTP, WUI, JDBC
}
