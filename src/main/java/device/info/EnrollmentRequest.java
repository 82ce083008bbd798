package device.info;

/**
 * What the user entered to enroll the device: user name (or e-mail address), password and
 * enrollment code.
 */
public class EnrollmentRequest {
    private final String username;
    private final String password;
    private final String enrollmentCode;

    public EnrollmentRequest(String username, String password, String enrollmentCode) {
        this.username = username;
        this.password = password;
        this.enrollmentCode = enrollmentCode;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEnrollmentCode() {
        return enrollmentCode;
    }
}
