package cz.winstrom.net.brotherdiscovery;

/**
 * Stand-in for the maker's outcome of an application server health check.
 */
public enum FailureState {
    OK, FAILED, VERSION_MISMATCH
}
