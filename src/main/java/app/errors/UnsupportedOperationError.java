package app.errors;

/**
 * Thrown when an operation needs a newer Android version than the device runs.
 */
public class UnsupportedOperationError extends RuntimeException {

    public UnsupportedOperationError(String message) {
        super(message);
    }
}
