/*
 * Signals that the display is smaller than the ad, with a fixed message.
 */
package net.belvevo.exception;

public class DisplaySizeTooSmallException extends Exception {

    public DisplaySizeTooSmallException() {
        super("The display is smaller than the ad.");
    }
}
