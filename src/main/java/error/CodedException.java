/*
 * Checked exception that pairs a message, which must not be empty, with an integer code. Callers
 * either pass the code directly or pass a cause, and the cause form fixes the code at 13.
 */
package error;

import checks.Checks;

public final class CodedException extends Exception {
    /**
     * Public and final, so handlers read it directly and it cannot change after construction.
     */
    public final int code;

    /**
     * Constructs a new instance of {@code CodedException} with the provided message.
     *
     * @param message the error message
     * @param code    the error code
     */
    public CodedException(String message, int code) {
        // The message check runs inside the super argument, so it happens before the superclass
        // stores the message.
        super(requireMessage(message));
        this.code = code;
    }

    /**
     * Constructs a new instance of {@code CodedException} with the provided message and cause.
     *
     * @param message the error message
     * @param cause     the cause of the exception
     */
    public CodedException(String message, Exception cause) {
        super(requireMessage(message), cause);
        // The wrapping constructor records 13 whatever the cause is.
        this.code = 13;
    }

    // Validates the message before it is handed to the superclass.
    private static String requireMessage(String message) {
        Checks.checkNotEmpty(message, "Provided message must not be empty.");
        return message;
    }
}
