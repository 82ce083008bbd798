/*
 * Contract for allowing, denying or resetting notifications for a list of packages.
 */
package app.config;

import java.util.List;

public interface NotificationPolicy {

    void allowNotifications(List<String> packageList);

    void denyNotifications(List<String> packageList);

    void resetNotifications(List<String> packageList);
}
