package device.info;

/**
 * The device's registration parameters: who enrolls it, with which server and how it was
 * provisioned. PreferenceStore saves and loads them in the "RegistrationParameters" preferences.
 *
 * customerId is the customer key (stored as "Code") that the bootstrap server looks up to find the
 * registration URL, serverUrl that URL (stored as "Url"), status the enrollment status (stored as
 * "EnrollmentStatus": 0 none, 1 in progress, 2 enrolled, 3 unenrolled), userId the user's login
 * name at the server, enterpriseId the managed Google Play enterprise (the enroll policy), and
 * provisioningMethod how the device came to enrollment (1 Knox, 2 Knox bulk, 3 provisioning
 * bundle, 4 legacy bundle). enterpriseToken, signInRequired, ssoEnabled and setupWizard are not
 * stored.
 */
public class EnrollmentConfig {
    private String userId;
    private String email;
    private String customerId;
    private String username;
    private String password;
    private int status;
    private String serverUrl;
    private boolean byod;
    private boolean autoEnroll;
    private String autoEnrollSecret;
    private int provisioningMethod;
    private boolean checkedIn;
    private String enterpriseId;
    private String deviceId;
    private int provisioningMode;
    private String enterpriseToken;
    private boolean signInRequired;
    private boolean ssoEnabled;
    private boolean setupWizard;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isByod() {
        return byod;
    }

    public void setByod(boolean byod) {
        this.byod = byod;
    }

    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    public void setAutoEnroll(boolean autoEnroll) {
        this.autoEnroll = autoEnroll;
    }

    public String getAutoEnrollSecret() {
        return autoEnrollSecret;
    }

    public void setAutoEnrollSecret(String autoEnrollSecret) {
        this.autoEnrollSecret = autoEnrollSecret;
    }

    public int getProvisioningMethod() {
        return provisioningMethod;
    }

    public void setProvisioningMethod(int provisioningMethod) {
        this.provisioningMethod = provisioningMethod;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getProvisioningMode() {
        return provisioningMode;
    }

    public void setProvisioningMode(int provisioningMode) {
        this.provisioningMode = provisioningMode;
    }

    public String getEnterpriseToken() {
        return enterpriseToken;
    }

    public void setEnterpriseToken(String enterpriseToken) {
        this.enterpriseToken = enterpriseToken;
    }

    public boolean isSignInRequired() {
        return signInRequired;
    }

    public void setSignInRequired(boolean signInRequired) {
        this.signInRequired = signInRequired;
    }

    public boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public void setSetupWizard(boolean setupWizard) {
        this.setupWizard = setupWizard;
    }
}
