package net.belvevo.exception;

/**
 * The server answered with an HTTP status other than 200, such as 204 when it has no ad.
 */
public class HttpStatusException extends Exception {

    public final int code;

    public HttpStatusException(int code) {
        super("HTTP status " + code);
        this.code = code;
    }
}
