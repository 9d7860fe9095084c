/*
 * Signals that no network connection is present, with a fixed message.
 */
package net.belvevo.exception;

public class NetworkNotFoundException extends Exception {

    public NetworkNotFoundException() {
        super("No network is connected.");
    }
}
