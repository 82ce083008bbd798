package device.info;

/**
 * The outcome of creating or checking an account: whether it worked, the error to show when it
 * did not, and the value it produced (e.g. an account name).
 */
public class AccountResult {
    public boolean success;
    public String errorMessage;
    public String value;

    public AccountResult() {
    }

    public AccountResult(boolean success, String errorMessage, String value) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.value = value;
    }
}
