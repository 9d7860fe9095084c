package net.belvevo.exception;

/**
 * The ad is not in a state that allows the call.
 */
public class AdIllegalStateException extends Exception {

    public AdIllegalStateException(String message) {
        super(message);
    }

    public AdIllegalStateException(Throwable cause) {
        super(cause);
    }
}
