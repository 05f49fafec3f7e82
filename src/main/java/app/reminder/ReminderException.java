/*
 * An unchecked exception that carries only a message, with no cause.
 */
package app.reminder;

public class ReminderException extends RuntimeException {

    public ReminderException(String message) {
        super(message);
    }
}
