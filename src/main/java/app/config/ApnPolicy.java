/*
 * Contract for configuring APN profiles, selecting one by name, and clearing them.
 */
package app.config;

import app.config2.ApnProfile;

public interface ApnPolicy {

    void configureApn(ApnProfile apnProfile) throws Exception;

    void selectApn(String profileName);

    void clearApns();
}
