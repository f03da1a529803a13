/*
 * Checked exception carrying only a message, for a full device list.
 */
package unnamed;

/**
 * The cloud account already has the most devices it may register.
 */
public class DeviceLimitException extends Exception {
    public DeviceLimitException(String message) {
        super(message);
    }
}
