/*
 * Translates enterprise auto-install error numbers into readable messages and sorts them into
 * retryable and permanent failures. Both methods first map the int through
 * EnterpriseAutoInstallError.forNumber. A number with no matching constant gives "Unknown error"
 * from getErrorMessage and true from isTransientError. Callers can use the pair to show a reason
 * and to decide whether to try the install again later.
 */
package app.common;

import com.welnera.mdm.google.EnterpriseAutoInstallError;

public final class EnterpriseInstallErrors {
    public static String getErrorMessage(int error) {

        EnterpriseAutoInstallError autoInstallError = EnterpriseAutoInstallError.forNumber(error);
        // A null here means the number matched no constant, so the message falls back to the same
        // text as the default branch.
        if (autoInstallError == null)
            return "Unknown error";

        switch (autoInstallError) {
            case ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP:
                return "Failed to grant license because the user already has ownership.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING:
                return "* No license remained to grant ownership of the app, and the user did not already own the app.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER:
                return "The app is incompatible with the country or carrier.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER:
                return "The app is incompatible with the device carrier.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL:
                return "The app is incompatible with the safe search level.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE:
                return "The app is not compatible with the device hardware.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY:
                return "The app is not available in the user's country.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE:
                return "The app is not available to the user or device.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE:
                return "The app is not available based on the enterprise availability policy.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED:
                return "The admin has not accepted the terms of service.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE:
                return "The device does not have enough storage.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM:
                return "The device does not have enough RAM.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION:
                return "Required permissions for the app have not been accepted.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND:
                return "The app could not be found.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED:
                return "The app could not be installed due to an installer error.";
            case ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED:
                return "The app could not be installed due to network errors.";
            // Constants without their own case, such as ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN,
            // land here even though they are known values.
            default:
                return "Unknown error";
        }
    }

    /**
     * These errors may not be permanent and should be retried later.
     *
     * @param error the error number
     * @return true if the error should be retried later.
     */
    public static boolean isTransientError(int error) {

        EnterpriseAutoInstallError autoInstallError = EnterpriseAutoInstallError.forNumber(error);
        // Unrecognised numbers are treated as retryable, the opposite of recognised constants that
        // are missing from the list below.
        if (autoInstallError == null)
            return true;

        // The switch has no default, so every constant not listed falls through to return false.
        // For example, NETWORK_FAILED or INSUFFICIENT_STORAGE gives true, while NOT_FOUND or
        // INSUFFICIENT_RAM gives false.
        switch (autoInstallError) {
            case ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN:
            case ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING:
            case ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION:
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE:
            case ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED:
            case ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL:
            case ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED:
            case ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED:
            case ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE:
                return true;
        }
        return false;
    }
}
