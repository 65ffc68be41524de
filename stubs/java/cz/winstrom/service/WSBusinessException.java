package cz.winstrom.service;

/**
 * Stand-in for the maker's business exception: a checked error with a message for the user.
 */
public class WSBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSBusinessException(String message) {
        super(message);
    }
}
