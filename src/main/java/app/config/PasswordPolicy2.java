/*
 * Plain holder for a password policy: quality, minimum length, failed attempts before wipe, time
 * to lock, expiration timeout and history length. PasswordPolicyManager fills it when reading from
 * DevicePolicyManager and reads it when writing. Fields left unset stay 0, and DevicePolicyManager
 * takes the two long timeouts in milliseconds.
 */
package app.config;

public class PasswordPolicy2 {
    private int quality;
    private int minimumLength;
    private int maxFailedAttempts;
    private long maxTimeToLock;
    private long expirationTimeout;
    private int historyLength;

    public int getMaxFailedAttempts() {
        return this.maxFailedAttempts;
    }

    public long getMaxTimeToLock() {
        return this.maxTimeToLock;
    }

    public long getExpirationTimeout() {
        return this.expirationTimeout;
    }

    public int getHistoryLength() {
        return this.historyLength;
    }

    public int getMinimumLength() {
        return this.minimumLength;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setMaxFailedAttempts(int attempts) {
        this.maxFailedAttempts = attempts;
    }

    public void setMaxTimeToLock(long timeout) {
        this.maxTimeToLock = timeout;
    }

    public void setExpirationTimeout(long timeout) {
        this.expirationTimeout = timeout;
    }

    public void setHistoryLength(int count) {
        this.historyLength = count;
    }

    public void setMinimumLength(int length) {
        this.minimumLength = length;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
