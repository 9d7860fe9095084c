package net.belvevo.exception;

/**
 * No ad is in stock. The cause tells why.
 */
public class AdOutOfStockException extends Exception {

    public AdOutOfStockException(Throwable cause) {
        super(cause);
    }
}
