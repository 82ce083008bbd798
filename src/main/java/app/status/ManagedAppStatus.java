package app.status;

/**
 * The state of a managed app as reported to the server ("Managed", "Installing", "Waiting" or
 * "Failed") and the message that goes with it.
 */
public class ManagedAppStatus {
    private final String status;
    private final String message;

    public ManagedAppStatus(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
