package net.belvevo.exception;

/**
 * The ad network API call failed. The cause tells why.
 */
public class AdNetworkApiException extends Exception {

    public AdNetworkApiException(Throwable cause) {
        super(cause);
    }
}
