package app.hermes;

/**
 * The type Hermes exception.
 */
public class HermesException extends Exception {
    /**
     * Instantiates a new Hermes exception.
     *
     * @param message the message
     */
    public HermesException(String message) {
        super(message);
    }

    /**
     * Instantiates a new Hermes exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public HermesException(String message, Throwable cause) {
        // Keeps the underlying failure as cause, so its stack trace stays available.
        super(message, cause);
    }
}
