/*
 * Signals that the ad view has no parent view, with a fixed message.
 */
package net.belvevo.exception;

public class ParentNotFoundException extends Exception {

    public ParentNotFoundException() {
        super("The view has no parent.");
    }
}
