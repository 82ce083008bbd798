/*
 * Reads and writes the agent's persistent state in SharedPreferences files: registration
 * parameters, enrollment settings, system state, user info and SIM data, each under fixed file and
 * key names. Loaders copy keys into fresh config objects and savers write the same keys back, so a
 * key renamed on one side leaves the other reading its default. Most writes use commit, which
 * blocks until stored; the async flags and setDeviceId use apply instead, which updates memory at
 * once and writes to disk in the background. RegistrationParameters is shared by several
 * single-key getters and setters, so a full save overwrites values set individually.
 */
package app.common;

import device.info.CurrentUser;
import device.info.SimInfo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

public class PreferenceStore {

    /**
     * Locates the shared_prefs folder beside the files directory and clears every file found
     * there, turning a name such as RegistrationParameters.xml back into a preference name. The
     * files stay on disk but become empty. A missing folder makes list() return null, and then
     * nothing happens.
     */
    public static void clearAllPreferences(Context context) {

        File dataDir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        String children[] = dataDir.list();
        if (children != null)
            for (String file : children)
                context.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE)
                    .edit().clear().commit();
    }

    /**
     * Clears the stored SIM data.
     */
    public static void clearExtraSimData(Context context) {

        // Removes both the SIM serial and the phone number, so loadSimData returns null
        // afterwards.
        context.getSharedPreferences("ExtraSimData", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        // Null until a device id has been stored by setDeviceId or saveRegistrationParameters.
        return preferences.getString("DeviceId", null);
    }

    public static boolean isEnrolled(Context context)
    {
        // Only status value 2 counts as enrolled; the default 0 for a missing key reads as not
        // enrolled.
        return getEnrollmentStatus(context) == 2;
    }

    public static boolean isLocationTrackingApproved(Context context)
    {
        SharedPreferences systemStatePreferences =
            context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        // The SystemState flag written by setLocationTrackingApproved takes priority. Only when it
        // is false or absent is the LocationTrackingApproved key in EnrollmmentSettings read.
        boolean approved = systemStatePreferences.getBoolean("locationTrackingApproved", false);
        if (approved)
            return true;
        // Fall back to the flag in the enrollment settings
        SharedPreferences enrollmmentPreferences =
            context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE);
        return enrollmmentPreferences.getBoolean("LocationTrackingApproved", false);
    }

    public static boolean isNotCheckedIn(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        // A missing key reads as not checked in, so a fresh install returns true.
        return !preferences.getBoolean("CheckedIn", false);
    }

    public static long getAppVersion(Context context) {

        SharedPreferences sp = context.getSharedPreferences(
            "SystemState", Context.MODE_PRIVATE);

        // The value may be stored as an int, in which case getLong throws ClassCastException and
        // the int is read instead. Example: an int 42 under AppVersion returns 42L. A missing key
        // returns 0.
        try {
            return sp.getLong("AppVersion", 0);
        } catch (ClassCastException e) {
            return sp.getInt("AppVersion", 0);
        }
    }

    /**
     * Several keys differ from the field names: EnterpriseId holds the enroll policy,
     * DeploymentTimeout holds the enroll code, and LogotypeUrl holds the logo URL.
     * saveEnrollmentSettings uses the same pairs, so change both together. AllowUserUnenroll
     * defaults to true and every other flag to false.
     */
    public static EnrollmentConfig loadEnrollmentSettings(Context context)
    {
        EnrollmentConfig config = new EnrollmentConfig();
        SharedPreferences preferences =
            context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE);
        config.setAllowUserChange(preferences.getBoolean("AllowUserChange", false));
        config.setEnrollUserAuthentication(preferences.getString("EnrollUserAuthentication", null));
        config.setAzureAllowEnrollment(preferences.getBoolean("AzureAllowEnrollment", false));
        config.setCustomerLogoUrl(preferences.getString("LogotypeUrl", null));
        config.setEnrollMessage(preferences.getString("EnrollmentMessage", null));
        config.setCustomerName(preferences.getString("CustomerName", null));
        config.setEnrollBYODDefault(preferences.getInt("BYODDefault", 0));
        config.setEnrollBYODVerify(preferences.getBoolean("BYODVerify", false));
        config.setEnrollAllowUserUnenroll(preferences.getBoolean("AllowUserUnenroll", true));
        config.setPrivacyLocationTracking(preferences.getBoolean("UseLocationTracking", false));
        config.setPrivacyLocationPrompt(preferences.getBoolean("PrivacyLocationPrompt", false));
        config.setEnrollPolicy(preferences.getString("EnterpriseId", null));
        config.setEnrollCode(preferences.getInt("DeploymentTimeout", 0));
        config.setSmsGatewayPhoneNumber(preferences.getString("SmsGatewayPhoneNumber", null));
        return config;
    }

    /**
     * Builds a device.info.EnrollmentConfig, a different type from the one loadEnrollmentSettings
     * returns. Missing keys give null strings, false flags and 0 numbers, so a device that never
     * saved registration yields status 0. Keys match saveRegistrationParameters, with Code holding
     * the customer id and Url the server URL.
     */
    public static device.info.EnrollmentConfig loadRegistrationParameters(Context context)
    {
        device.info.EnrollmentConfig config = new device.info.EnrollmentConfig();
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        config.setUserId(preferences.getString("UserId", null));
        config.setEmail(preferences.getString("Email", null));
        config.setCustomerId(preferences.getString("Code", null));
        config.setUsername(preferences.getString("Username", null));
        config.setPassword(preferences.getString("Password", null));
        config.setStatus(preferences.getInt("EnrollmentStatus", 0));
        config.setServerUrl(preferences.getString("Url", null));
        config.setByod(preferences.getBoolean("BYOD", false));
        config.setAutoEnroll(preferences.getBoolean("AutoEnroll", false));
        config.setAutoEnrollSecret(preferences.getString("AutoEnrollSecret", null));
        config.setProvisioningMethod(preferences.getInt("ProvisioningMethod", 0));
        config.setCheckedIn(preferences.getBoolean("CheckedIn", false));
        config.setEnterpriseId(preferences.getString("EnterpriseId", null));
        config.setDeviceId(preferences.getString("DeviceId", null));
        config.setProvisioningMode(preferences.getInt("ProvisioningMode", 0));
        return config;
    }

    public static int getEnrollmentStatus(Context context)
    {
        // Reads the same EnrollmentStatus key that saveRegistrationParameters and
        // setEnrollmentStatus write.
        return context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE)
            .getInt("EnrollmentStatus", 0);
    }

    public static SimInfo2 loadSimData(Context context) {

        SimInfo2 result = null;
        SharedPreferences preferences =
            context.getSharedPreferences("ExtraSimData", Context.MODE_PRIVATE);
        String serial = preferences.getString("SimSerialNumber", null);
        // Returns null when no serial, or an empty one, is stored. A stored serial with no phone
        // number gets an empty string rather than null.
        if (!TextUtils.isEmpty(serial)) {
            result = new SimInfo2();
            result.setSimSerialNumber(serial);
            String phoneNumber = preferences.getString("PhoneNumber", "");
            result.setPhoneNumber(phoneNumber);
        }

        return result;
    }

    public static CurrentUser loadUserInfo(Context context)
    {
        // Always returns an object, with null fields when nothing was saved.
        CurrentUser result = new CurrentUser();
        SharedPreferences preferences = context.getSharedPreferences(
            "UserInfo", Context.MODE_PRIVATE);
        result.setUserId(preferences.getString("UserId", null));
        result.setUser(preferences.getString("UserFullName", null));
        result.setGroup(preferences.getString("UserGroup", null));
        return result;
    }

    public static void setAppVersion(Context context, long appVersion) {

        SharedPreferences sp = context.getSharedPreferences(
            "SystemState", Context.MODE_PRIVATE);
        // Stores a long, which is the type getAppVersion tries first.
        sp.edit()
            .putLong("AppVersion", appVersion)
            .commit();
    }

    public static void setCheckedIn(Context context, boolean checkedIn)
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CheckedIn", checkedIn);
        editor.commit();
    }

    /**
     * The async flag chooses apply, which returns at once, over commit, which blocks until
     * written. Either way, later reads in this process see the new values immediately.
     */
    public static void saveEnrollmentSettings(Context context, EnrollmentConfig config, boolean async)
    {
        SharedPreferences preferences =
            context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AllowUserChange", config.isAllowUserChange());
        editor.putString("EnrollUserAuthentication", config.getEnrollUserAuthentication());
        editor.putBoolean("AzureAllowEnrollment", config.isAzureAllowEnrollment());
        editor.putString("LogotypeUrl", config.getCustomerLogoUrl());
        editor.putString("EnrollmentMessage", config.getEnrollMessage());
        editor.putString("CustomerName", config.getCustomerName());
        editor.putInt("BYODDefault", config.getEnrollBYODDefault());
        editor.putBoolean("BYODVerify", config.isEnrollBYODVerify());
        editor.putBoolean("AllowUserUnenroll", config.isEnrollAllowUserUnenroll());
        editor.putBoolean("UseLocationTracking", config.isPrivacyLocationTracking());
        editor.putBoolean("PrivacyLocationPrompt", config.isPrivacyLocationPrompt());
        editor.putString("EnterpriseId", config.getEnrollPolicy());
        editor.putInt("DeploymentTimeout", config.getEnrollCode());
        editor.putString("SmsGatewayPhoneNumber", config.getSmsGatewayPhoneNumber());
        if (async)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Only the status key changes; the other registration fields keep their values.
     */
    public static void setEnrollmentStatus(Context context, int enrollmentStatus, boolean async)
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("EnrollmentStatus", enrollmentStatus);
        if (async)
            editor.apply();
        else
            editor.commit();
    }

    public static void setInventoryTime(Context context, long inventoryTime)
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("InventoryTime", inventoryTime);
        editor.commit();
    }

    public static void saveRegistrationParameters(Context context, device.info.EnrollmentConfig config)
    {
        // Blocking variant: passes async as false so the write uses commit.
        saveRegistrationParameters(context, config, false);
    }

    /**
     * Writes every registration field. A null string in config is stored as null, which removes
     * that key. Values set individually, such as CheckedIn or DeviceId, are replaced by the
     * config's values.
     */
    public static void saveRegistrationParameters(Context context, device.info.EnrollmentConfig config, boolean async)
    {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UserId", config.getUserId());
        editor.putString("Email", config.getEmail());
        editor.putString("Code", config.getCustomerId());
        editor.putString("Username", config.getUsername());
        editor.putString("Password", config.getPassword());
        editor.putInt("EnrollmentStatus", config.getStatus());
        editor.putString("Url", config.getServerUrl());
        editor.putBoolean("BYOD", config.isByod());
        editor.putBoolean("AutoEnroll", config.isAutoEnroll());
        editor.putString("AutoEnrollSecret", config.getAutoEnrollSecret());
        editor.putInt("ProvisioningMethod", config.getProvisioningMethod());
        editor.putBoolean("CheckedIn", config.isCheckedIn());
        editor.putString("EnterpriseId", config.getEnterpriseId());
        editor.putString("DeviceId", config.getDeviceId());
        editor.putInt("ProvisioningMode", config.getProvisioningMode());
        if (async)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Updates only the Url key, which loadRegistrationParameters maps to the server URL.
     */
    public static void setServerUrl(Context context, String serverUrl) {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        preferences.edit().putString("Url", serverUrl).commit();
    }

    public static void saveUserInfo(Context context, CurrentUser currentUser)
    {
        SharedPreferences preferences =
            context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Keys match loadUserInfo: UserFullName holds the display name and UserGroup the group.
        editor.putString("UserId", currentUser.getUserId());
        editor.putString("UserFullName", currentUser.getUser());
        editor.putString("UserGroup", currentUser.getGroup());
        editor.commit();
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences(
            "RegistrationParameters", Context.MODE_PRIVATE);
        // Unlike most setters here this one uses apply, so the disk write may not have finished
        // when the call returns, although getDeviceId sees the new value at once.
        preferences.edit().putString("DeviceId", deviceId).apply();
    }

    public static void setLocationTrackingApproved(Context context, boolean approved) {
        SharedPreferences systemStatePreferences =
            context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        // This SystemState flag is the one isLocationTrackingApproved checks before its fallback.
        systemStatePreferences.edit()
            .putBoolean("locationTrackingApproved", approved)
            .commit();
    }

    public static void setPasswordCleared(Context context, boolean cleared) {
        context.getSharedPreferences("SystemState", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("PasswordCleared", cleared)
            .commit();
    }
}
