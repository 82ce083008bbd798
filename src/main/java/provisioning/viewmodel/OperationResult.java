package provisioning.viewmodel;

/**
 * The state of a background step of provisioning as posted to the screens: a progress message
 * while it runs, then finished with success or failure (with a message and an error code: 1
 * rejected or missing credentials, 2 server or connection failure).
 */
public class OperationResult {
    private boolean finished;
    private boolean success;
    private String message;
    private int errorCode;

    public OperationResult() {
    }

    public OperationResult(String message) {
        this.message = message;
    }

    public OperationResult(boolean finished, boolean success) {
        this.finished = finished;
        this.success = success;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isSuccessful() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
