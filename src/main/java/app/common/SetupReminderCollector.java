/*
 * Collects the pending setup tasks of an enrolled device as DashboardItem alerts, each tagged with
 * a numeric type and, for some, extras for the screen that handles it. collectAlerts does all the
 * checks and is shared by two callers. getAlerts runs it in list mode and returns the filled list,
 * while getAlertCount runs it in count mode and reads only alertCount, optionally adding unread
 * messages. Each run resets the shared list and counter first, so results reflect only the latest
 * run. An inactive admin ends the checks after one alert, and a failed password-compliance check
 * skips the account, VPN, shortcut and app sections. Any exception stops collection, keeping
 * earlier items.
 */
package app.common;

import app.config.DevicePolicyUtils;
import app.config.LostModeController;
import app.config.DevicePolicyHelper;
import app.config2.AppManifest;
import app.config2.ConfigurationStore;
import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;
import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;
import app.config2.ManagedAppStore;
import app.config2.MdmDatabaseHelper;
import app.config2.RestrictionsConfig;
import app.config2.VpnConfiguration;
import app.config2.WebClipConfig;
import app.resources.DrawableIds;
import app.resources.StringIds;
import dashboard.DashboardItem;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SetupReminderCollector
{
    /**
     * Reused across runs and handed out directly by getAlerts; collectAlerts clears it at the
     * start of each run.
     */
    private final List<DashboardItem> alerts = new ArrayList<DashboardItem>();
    private final Context context;
    private final MdmDatabaseHelper database;
    private final String logTag = getClass().getSimpleName();
    /**
     * Number of pending tasks from the last collectAlerts run; in count mode it can exceed
     * alerts.size(), because most items are only built when a list is requested.
     */
    private int alertCount;

    public SetupReminderCollector(Context context)
    {
        this.context = context;
        // The helper from MdmDatabaseHelper.getInstance, obtained with the application context,
        // serves both the unread message count and the undeployed-app query.
        database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Extras for an install or update alert; update is true when the package already has an
     * installed version, and AppSource carries the manifest's install status.
     */
    private Bundle buildAppBundle(AppManifest app, boolean update)
    {
        final Bundle extras = new Bundle();

        extras.putString("appName", app.getName());
        extras.putString("company", app.getCompany());
        extras.putString("description", app.getDescription());
        extras.putString("version", app.getVersion());
        extras.putString("packageName", app.getId());
        extras.putString("PackageUrl", app.getPackageUrl());
        extras.putString("imageUrl", app.getImageUrl());
        extras.putInt("AppSource", app.getInstallStatus());
        extras.putBoolean("UpdatePackage", update);

        return extras;
    }

    private Bundle buildPackageBundle(String packageName)
    {
        final Bundle extras = new Bundle();
        extras.putString("com.welnera.mdm.PackageName", packageName);
        return extras;
    }

    /**
     * Extras for an ExchangeAccountStore alert: account type 1 and the account label as UUID.
     */
    private Bundle buildAccountBundle(ExchangeAccount2 account)
    {
        Bundle extras = new Bundle();

        extras.putInt("com.welnera.mdm.ACCOUNT_TYPE", 1);
        extras.putString("com.welnera.mdm.UUID", account.getLabel());
        extras.putString("com.welnera.mdm.MAIL_ADDRESS", account.getEmailAddress());
        extras.putString("com.welnera.mdm.INCOMING_USERNAME",
                account.getUserName());

        return extras;
    }

    private Bundle buildPasswordAccountBundle(MailConfiguration mail)
    {
        Bundle extras = new Bundle();

        // Only true when both usernames are non-null and equal ignoring case; e.g. "User@host" and
        // "user@host" give true, a null incoming name gives false.
        boolean samePasswords = mail.getIncomingUsername() != null
              && mail.getIncomingUsername().equalsIgnoreCase(mail.getOutgoingUsername());
        extras.putBoolean("com.welnera.mdm.SAME_PASSWORDS", samePasswords);
        // Account type 2 marks a MailConfiguration, as opposed to type 1 in buildAccountBundle.
        extras.putInt("com.welnera.mdm.ACCOUNT_TYPE", 2);
        extras.putString("com.welnera.mdm.UUID", mail.getLabel());
        extras.putString("com.welnera.mdm.MAIL_ADDRESS", mail.getMailAddress());
        extras.putString("com.welnera.mdm.INCOMING_USERNAME",
                mail.getIncomingUsername());

        extras.putString("com.welnera.mdm.OUTGOING_USERNAME",
                mail.getOutgoingUsername());

        return extras;
    }

    private Bundle buildServerBundle(VpnConfiguration server)
    {
        Bundle extras = new Bundle();

        extras.putString("uuid", server.getLabel());
        extras.putString("username", server.getUserName());
        extras.putString("serverName", server.getRemoteHost());

        return extras;
    }

    /**
     * Returns null when the package is not found, so the undeployed-app item then has no icon.
     */
    private Drawable getAppIcon(PackageManager packageManager,
            String packageName)
    {
        try
        {
            return packageManager.getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Returns the required shortcuts from config.getShortcuts(true) that are not yet pinned;
     * optional ones never produce an alert.
     */
    private List<WebClipConfig> getUnpinnedShortcuts(ConfigurationStore config,
            ShortcutManager shortcutManager)
    {
        final List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
        final List<WebClipConfig> unpinnedShortcuts = new ArrayList<WebClipConfig>();

        for (WebClipConfig shortcut : config.getShortcuts(true)) {
            // A shortcut counts as pinned when a pinned ShortcutInfo id equals its label, so the
            // label is what links the two sides.
            if (!shortcut.isOptional() && !isShortcutPinned(
                    pinnedShortcuts, shortcut.getLabel()))
                unpinnedShortcuts.add(shortcut);
        }

        return unpinnedShortcuts;
    }

    private boolean isShortcutPinned(List<ShortcutInfo> shortcuts,
            String shortcutId)
    {
        for (ShortcutInfo shortcut : shortcuts) {
            // Exact, case-sensitive id match that stops at the first hit.
            if (shortcut.getId().equals(shortcutId))
                return true;
        }

        return false;
    }

    /**
     * Subtitle precedence is version, then company, then package id; e.g. version "2.1" gives
     * "Version 2.1", and an empty version and company give the id.
     */
    private String describeApp(AppManifest app)
    {
        if (!TextUtils.isEmpty(app.getVersion())) {
            return "Version " + app.getVersion();
        }

        if (!TextUtils.isEmpty(app.getCompany())) {
            return app.getCompany();
        }
        else {
            return app.getId();
        }
    }

    /**
     * Same precedence as describeApp, read from the Version, Company and PackageName columns of
     * the cursor's current row, which the caller positions.
     */
    private String describeUndeployedApp(Cursor cursor)
    {
        String version = cursor.getString(cursor.getColumnIndex("Version"));
        if (!TextUtils.isEmpty(version)) {
            return "Version " + version;
        }

        String company = cursor.getString(cursor.getColumnIndex("Company"));
        if (!TextUtils.isEmpty(company)) {
            return company;
        }
        else {
            return cursor.getString(cursor.getColumnIndex("PackageName"));
        }
    }

    /**
     * returnList true builds DashboardItems as well as counting; false only counts, though the
     * license, first-time location and VPN sections add items either way.
     */
    private void collectAlerts(boolean returnList)
    {
        // Resetting here keeps counts and items from piling up across calls on the same instance.
        this.alerts.clear();
        alertCount = 0;

        // A device that is not enrolled yields a count of zero and an empty list.
        if (!PreferenceStore.isEnrolled(context)) {
            return;
        }

        try
        {
            DevicePolicyManager devicePolicies =
                    DevicePolicyUtils.getDevicePolicyManager(context);

            ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);

            // Without an active admin every later policy query is skipped; the single type 9 alert
            // is the whole result.
            if (!devicePolicies.isAdminActive(adminComponent)) {
                ++alertCount;
                if (returnList)
                {
                    DashboardItem item = new DashboardItem();

                    item.setTitle(context.getResources().getString(
                            StringIds.adminInactiveTitle));

                    item.setSubtitle(context.getResources().getString(
                            StringIds.adminInactiveMessage));

                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                            DrawableIds.alertIcon));

                    item.setType(9);
                    alerts.add(item);
                }

                return;
            }

            EnrollmentConfig enrollment =
                  PreferenceStore.loadEnrollmentSettings(context);

            ConfigurationStore config = new ConfigurationStore(context);
            SharedPreferences systemState =
                  context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);

            Resources resources = context.getResources();

            int passwordState = PolicyUtils.getPasswordState(context);

            // Only a password state of 1 from PolicyUtils raises the type 11 alert.
            if (passwordState == 1)
            {
                ++alertCount;
                if (returnList)
                {
                    DashboardItem item = new DashboardItem();

                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                            DrawableIds.alertIcon));

                    item.setTitle(resources.getString(StringIds.passwordStateTitle));
                    item.setSubtitle(resources.getString(StringIds.passwordStateMessage));
                    item.setType(11);
                    alerts.add(item);
                }
            }

            // While this SystemState flag is false and DevicePolicyHelper supports reset tokens, a
            // type 16 alert is raised.
            boolean resetPasswordTokenOnServer = systemState.getBoolean(
                    "passwordTokenOnServer", false);

            if (!resetPasswordTokenOnServer &&
                DevicePolicyHelper.create(context).isResetTokenSupported())
            {
                ++alertCount;
                if (returnList)
                {
                    DashboardItem item = new DashboardItem();

                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                            DrawableIds.alertIcon));

                    item.setTitle(context.getString(StringIds.passwordTokenTitle));
                    item.setSubtitle(context.getString(StringIds.passwordTokenMessage));
                    item.setType(16);
                    alerts.add(item);
                }
            }

            if (DeviceInfo.isKnoxSupported())
            {
                final SharedPreferences preferences = context.getSharedPreferences(
                        "samsungKpeLicense", Context.MODE_PRIVATE);

                // -1 is the default when no code is stored, so only a stored 601 raises the type 8
                // alert.
                int licenseErrorCode = preferences.getInt("licenseErrorCode", -1);

                if (601 == licenseErrorCode)
                {
                    // Added to the list even when only counting.

                    ++alertCount;

                    DashboardItem item = new DashboardItem();

                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                            DrawableIds.licenseIcon));

                    item.setTitle(context.getString(StringIds.kpeLicenseErrorTitle));
                    item.setSubtitle(context.getString(StringIds.kpeLicenseErrorMessage));
                    item.setType(8);
                    alerts.add(item);
                }
            }

            // Both the tracking and the prompt settings of the enrollment must be on.
            if (enrollment.isPrivacyLocationTracking() && enrollment.isPrivacyLocationPrompt()) {
                // Only for device owners, or on Android 10 and lower.

                if (DevicePolicyUtils.isDeviceOwner(context, devicePolicies)
                    || (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q)) {

                    // Reads from the same SystemState file that systemState points to.
                    boolean locationPermissionDialogSent = context.getSharedPreferences(
                            "SystemState", Context.MODE_PRIVATE).getBoolean("locationPermissionDialogShown", false);

                    // Until the dialog has been shown, a type 18 alert is raised; after that, the
                    // remaining branches apply only if PreferenceStore reports tracking as
                    // approved.
                    if (!locationPermissionDialogSent) {
                        ++alertCount;

                        DashboardItem item = new DashboardItem();

                        item.setIcon(DrawableUtils.getDrawableCompat(context,
                                DrawableIds.locationIcon));

                        item.setTitle(context.getString(StringIds.locationPermissionTitle));
                        item.setSubtitle(context.getString(StringIds.locationPermissionMessage,
                                enrollment.getCustomerName()));
                        item.setType(18);
                        alerts.add(item);
                    } else if (PreferenceStore.isLocationTrackingApproved(context)) {
                        // Type 10 asks again for fine location when it is missing and location is
                        // on, unless that permission is recorded in the stored denied set.
                        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                && DevicePolicyUtils.isLocationEnabled(context)) {
                            List<String> deniedPermissions = new ArrayList<String>(
                                    systemState.getStringSet("deniedPermissons", new HashSet<String>()));

                            if (!deniedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                alertCount++;

                                if (returnList) {
                                    DashboardItem item = new DashboardItem();

                                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                                            DrawableIds.locationIcon));

                                    item.setTitle(resources.getString(StringIds.locationPermissionTitle));
                                    item.setSubtitle(resources.getString(StringIds.locationPermissionMessage,
                                            enrollment.getCustomerName()));
                                    item.setType(10);
                                    alerts.add(item);
                                }
                            }
                        } else if (DevicePolicyUtils.checkLocationSettings(context)) {
                            // Reached when fine location is held or location is off; a type 17
                            // settings alert follows when checkLocationSettings returns true.
                            alertCount++;

                            if (returnList) {
                                DashboardItem item = new DashboardItem();

                                item.setIcon(DrawableUtils.getDrawableCompat(context,
                                        DrawableIds.locationIcon));

                                item.setTitle(resources.getString(StringIds.locationSettingsTitle));
                                item.setSubtitle(resources.getString(StringIds.locationSettingsMessage));
                                item.setType(17);
                                alerts.add(item);
                            }
                        }
                    }
                }
            }

            // From API level 33, POST_NOTIFICATIONS is a runtime permission; a type 20 alert
            // appears while it is not held and not recorded as denied.
            if (android.os.Build.VERSION.SDK_INT >= 33 && !PermissionHelper.hasPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS)) {
                // Copies the stored set before searching it; the key is the same one the location
                // check reads.
                List<String> deniedPermissions = new ArrayList<String>(
                        systemState.getStringSet("deniedPermissons", new HashSet<String>()));

                if (!deniedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                    alertCount++;

                    if (returnList) {
                        DashboardItem item = new DashboardItem();

                        item.setIcon(DrawableUtils.getDrawableCompat(context,
                                DrawableIds.notificationIcon));

                        item.setTitle(resources.getString(StringIds.notificationPermissionTitle));
                        item.setSubtitle(resources.getString(StringIds.notificationPermissionMessage));
                        item.setType(20);
                        alerts.add(item);
                    }
                }
            }

            RestrictionsConfig restrictions = config.getRestrictions();
            // Checked only when restrictions exist and require storage encryption;
            // ENCRYPTION_STATUS_INACTIVE means encryption is supported but not active, which
            // raises type 14.
            if (restrictions != null && restrictions.isStorageEncryption()) {
                int storageEncryptionStatus = devicePolicies.getStorageEncryptionStatus();
                if (storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    ++alertCount;
                    if (returnList) {
                        DashboardItem item = new DashboardItem();

                        item.setIcon(DrawableUtils.getDrawableCompat(context,
                                DrawableIds.encryptionIcon));

                        item.setTitle(resources.getString(StringIds.encryptionTitle));
                        item.setSubtitle(resources.getString(StringIds.encryptionMessage));
                        item.setType(14);
                        alerts.add(item);
                    }
                }
            }

            // Accounts, VPNs, shortcuts and app updates are only reported once PolicyUtils finds
            // the password compliant.
            if (PolicyUtils.isPasswordCompliant(context, devicePolicies))
            {
                ExchangeAccountStore store = new ExchangeAccountStore(context);
                // Each account with Status=1 adds one to the count, whether or not items are
                // built.
                List<ExchangeAccount2> emailClients = store.getAllWhere("Status=1");

                alertCount += emailClients.size();

                if (returnList)
                    for (ExchangeAccount2 account : emailClients)
                    {
                        DashboardItem item = new DashboardItem();

                        item.setExtras(buildAccountBundle(account));
                        // The item id carries the account's last sync time.
                        item.setId(account.getLastSyncTime());
                        item.setTitle(account.getUserName());
                        item.setSubtitle(account.getEmailAddress());
                        item.setDescription(account.getEmailAddress());

                        item.setIcon(DrawableUtils.getDrawableCompat(context,
                              DrawableIds.exchangeAccountIcon));

                        item.setType(1);
                        alerts.add(item);
                    }

                MailConfigurationStore mailStore = new MailConfigurationStore(context);
                // Each mail configuration with status 1 adds one alert of type 19.
                List<MailConfiguration> mailAccounts = mailStore.listByStatus(1);

                alertCount += mailAccounts.size();

                if (returnList)
                    for (MailConfiguration account : mailAccounts)
                    {
                        DashboardItem item = new DashboardItem();

                        item.setExtras(buildPasswordAccountBundle(account));
                        item.setTitle(account.getName());
                        item.setSubtitle(account.getMailAddress());
                        item.setDescription(account.getMailAddress());

                        item.setIcon(DrawableUtils.getDrawableCompat(context,
                              DrawableIds.mailAccountIcon));

                        item.setType(19);
                        alerts.add(item);
                    }

                List<VpnConfiguration> vpnConfigs =
                        config.getVpnConfigsByStatus(1);

                alertCount += vpnConfigs.size();

                // Added to the list even when only counting.
                for (VpnConfiguration server : vpnConfigs)
                {
                    DashboardItem item = new DashboardItem();

                    item.setExtras(buildServerBundle(server));
                    // Item id comes from the VPN timestamp, the title from its URL and the
                    // subtitle from the remote host.
                    item.setId(server.getTimestamp());
                    item.setTitle(server.getUrl());
                    item.setSubtitle(server.getRemoteHost());
                    item.setDescription(server.getRemoteHost());

                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                          DrawableIds.vpnIcon));

                    item.setType(13);
                    alerts.add(item);
                }

                // ShortcutManager and pin requests need API level 26.
                if (android.os.Build.VERSION.SDK_INT >= 26)
                {
                    ShortcutManager shortcutManager =
                          context.getSystemService(ShortcutManager.class);

                    // Where pin requests are unsupported, no shortcut alerts are raised.
                    if (shortcutManager != null &&
                            shortcutManager.isRequestPinShortcutSupported())
                    {
                        List<WebClipConfig> shortcuts =
                                getUnpinnedShortcuts(config, shortcutManager);

                        int shortcutCount = shortcuts.size();

                        if (shortcutCount > 0)
                        {
                            alertCount += shortcutCount;

                            if (returnList)
                            {
                                for (WebClipConfig shortcut : shortcuts)
                                {
                                    DashboardItem item = new DashboardItem();

                                    // Id from the shortcut timestamp; the subtitle formats
                                    // shortcutMessage with the shortcut name and the description
                                    // holds its URL.
                                    item.setId(shortcut.getTimestamp());
                                    item.setTitle(context.getString(StringIds.shortcutTitle));

                                    item.setSubtitle(context.getString(
                                            StringIds.shortcutMessage, shortcut.getName()));
                                    item.setDescription(shortcut.getUrl2());

                                    item.setIcon(DrawableUtils.getDrawableCompat(context,
                                            DrawableIds.shortcutIcon));

                                    item.setType(15);

                                    alerts.add(item);
                                }
                            }
                        }
                    }
                }

                // While lost mode is active, no app install or update alerts appear and no stored
                // app state changes.
                if(!LostModeController.create(context, PolicyAdminReceiver.getComponentName(context)).isActive())
                {
                    // Selects managed apps whose AppSource is anything other than 2.
                    String[] selectionArgs = { String.valueOf(2) };

                    ManagedAppStore appStore = new ManagedAppStore(context.getApplicationContext());
                    List<AppManifest> outdatedApps = appStore.queryList("AppSource<>?", selectionArgs);

                    // The stored state of each app follows whether an update is pending.

                    for (AppManifest app : outdatedApps)
                    {
                        String packageName = app.getId();
                        // -1 from getVersionCodeOf is treated below as not installed.
                        long installedVersion = CommonUtils.getVersionCodeOf(context, packageName);

                        // Example: manifest version code 12 with 10 installed gives a type 3
                        // update alert; with -1 it gives a type 2 install alert with update false;
                        // an installed code of 12 or more gives none.
                        if (app.getVersionCode() > installedVersion) {
                            ++alertCount;

                            if (returnList) {
                                DashboardItem item = new DashboardItem();

                                // The item id carries the app's file size.
                                item.setId(app.getFileSize());

                                byte[] bytes = app.getSignature();

                                // The icon is decoded from the stored byte array returned by
                                // getSignature; without bytes the item has no icon.
                                if (bytes != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                                    item.setIcon(drawable);
                                }

                                item.setTitle(app.getName());
                                item.setSubtitle(describeApp(app));
                                item.setDescription(app.getId());

                                item.setExtras(buildAppBundle(app, installedVersion != -1));

                                if (installedVersion != -1) {
                                    item.setType(3);
                                } else {
                                    item.setType(2);
                                }

                                alerts.add(item);
                            }

                            // State 3 is kept exactly when no update is pending: a pending update
                            // moves it from 3 to 0, the else branch restores 3, and the store is
                            // written only when the state changes.
                            if (app.getState() == 3) {
                                app.setState(0);
                                appStore.update(app);
                            }
                        } else if (app.getState() != 3) {
                            app.setState(3);
                            appStore.update(app);
                        }
                    }
                }

                // Rows come ordered by AppName; with no rows, moveToFirst leaves the cursor after
                // the end, so the loop does not run.
                try (Cursor cursor = database.getReadableDatabase().query("UndeployedApps",
                            null, null, null, null, null, "AppName")) {
                    cursor.moveToFirst();

                    PackageManager packageManager = context.getPackageManager();

                    while (!cursor.isAfterLast()) {
                        String packageName = cursor.getString(
                                cursor.getColumnIndex("PackageName"));

                        // Each listed package that is installed raises a type 4 alert.
                        if (CommonUtils.isPackageInstalled(context, packageName)) {
                            ++alertCount;

                            if (returnList) {
                                DashboardItem item = new DashboardItem();

                                // The item id comes from the row's id column.
                                item.setId(cursor.getLong(cursor.getColumnIndex("id")));
                                item.setTitle(cursor.getString(cursor.getColumnIndex("AppName")));
                                item.setSubtitle(describeUndeployedApp(cursor));
                                item.setDescription(packageName);
                                item.setType(4);

                                Drawable icon = getAppIcon(packageManager, packageName);

                                item.setIcon(icon);
                                item.setExtras(buildPackageBundle(packageName));
                                alerts.add(item);
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Logs the message, or the exception's class name when there is none; items and counts
            // gathered before the failure remain.
            Log.e(logTag, e.getMessage() != null ?
                  e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Runs a count-mode collection, which also clears the list; includeMessages adds
     * getUnreadMessageCount on top.
     */
    public int getAlertCount(boolean includeMessages)
    {
        collectAlerts(false);
        return includeMessages ? alertCount +
              getUnreadMessageCount() : alertCount;
    }

    /**
     * Returns the internal list itself; the next getAlerts or getAlertCount call clears and
     * refills it.
     */
    public List<DashboardItem> getAlerts()
    {
        collectAlerts(true);
        return alerts;
    }

    public int getUnreadMessageCount()
    {
        // Counts rows of Messages whose MessageRead is 0.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT COUNT(id) AS RowCount FROM Messages\n" +
                "WHERE (MessageRead=0)", null)) {

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("RowCount"));
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, e.getMessage() != null ?
                    e.getMessage() : e.getClass().getSimpleName());
        }

        // Reached when the query fails or returns no row, giving 0.
        return 0;
    }
}
