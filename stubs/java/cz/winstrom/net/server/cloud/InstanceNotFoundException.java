package cz.winstrom.net.server.cloud;

import cz.winstrom.service.WSBusinessException;

/**
 * Stand-in for the maker's error that no cloud instance answers on an address.
 */
public class InstanceNotFoundException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    public InstanceNotFoundException(String message) {
        super(message);
    }
}
