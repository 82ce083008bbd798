/*
 * Contract for reading and writing a password policy and for checking the current password against
 * it.
 */
package app.config;

public interface PasswordPolicyController {
    PasswordPolicy2 getPasswordPolicy();

    boolean isPasswordSufficient();

    void setPasswordPolicy(PasswordPolicy2 passwordPolicy);
}
