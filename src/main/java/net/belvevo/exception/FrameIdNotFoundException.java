/*
 * Signals a load attempted without a frame ID, with a fixed message.
 */
package net.belvevo.exception;

public class FrameIdNotFoundException extends Exception {

    public FrameIdNotFoundException() {
        super("No frame ID was given.");
    }
}
