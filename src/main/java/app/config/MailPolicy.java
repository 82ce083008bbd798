package app.config;

import app.config2.MailConfiguration;

/**
 * Mail account operations; createAccount, configureAccount and setDefaultAccount may throw.
 */
public interface MailPolicy {
    void createAccount(MailConfiguration mailConfiguration) throws Exception;

    void configureAccount(MailConfiguration mailConfiguration) throws Exception;

    void removeAccounts();

    void setDefaultAccount(String accountName) throws Exception;
}
