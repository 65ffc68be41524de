package cz.fenvenia.proxy;

/**
 * Identifikuje k čemu je připojení otevřeno
 */
public enum ConnectionType {
  /**
   * Marks what a connection was opened for.
   */
  WEB, WUI, CLIENT, JDBC;
}
