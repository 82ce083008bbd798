/*
 * Static helpers for the device-admin side of the app. They enforce and reset restriction sets,
 * lock a profile down by hiding or suspending launchable apps, switch Lost Mode on and off from a
 * server command, and query owner, password, location and user-unlock state. Methods that change
 * app visibility or app lists synchronize on one shared lock. Lockdown state lives in the
 * "SystemState" preferences so that releaseProfileLockdown can undo what applyProfileLockdown
 * changed. enforcePolicy saves the new restrictions only after the app policy has run, so the app
 * policy can still read the previously saved set.
 */
package app.config;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;
import com.welnera.mdm.services.LostModeService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.PolicyUtils;
import app.config2.AppListStore;
import app.config2.ConfigurationStore;
import app.config2.RestrictionsConfig;
import app.knox.KnoxRestrictionsManager;
import app.resources.ArrayIds;
import enterprise.policy.ProfilePolicyApplier;

public class DevicePolicyUtils {
	
	/**
	 * Filled by parseCommand; any part the command does not carry stays null.
	 */
	private static class LostModeCommand
	{
		String message;
		String phoneNumber;
		String footer;
		String passcode;
	}
	
	/**
	 * Serializes lockdown, release, unhide and app-policy changes, so two callers cannot
	 * interleave hide, suspend or blacklist updates.
	 */
	private static final Object lock = new Object();

	/**
	 * Accepts either a pipe-separated command or Base64-encoded JSON, and throws for null or empty
	 * input. The pipe form is message|phone|(ignored)|passcode|footer. For example,
	 * "Hi|123|x|0000|Bye" gives message "Hi", phone "123", passcode "0000" and footer "Bye", while
	 * "Hi|123" leaves passcode and footer null.
	 */
	private static LostModeCommand parseCommand(String command) throws Exception
	{
		LostModeCommand lostModeCommand = new LostModeCommand();

		if (command != null && !command.isEmpty()) {
			if (command.contains("|")) {
				// Commands are divided by this character
			    final String[] split = command.split("\\|");
			    lostModeCommand.message = split[0];
		    	if (split.length >= 2) {
		    		lostModeCommand.phoneNumber = split[1];
			    	if (split.length >= 4) {
			    		lostModeCommand.passcode = split[3];
				    	if (split.length >= 5)
				    		lostModeCommand.footer = split[4];
				    }
			    }
			}
			else {
				// The JSON form reads message, phoneNumber and passcode; optString gives "" for
				// missing keys, and footer stays null. Invalid Base64 or JSON throws here.
				JSONObject json = new JSONObject( new String( Base64.decode(command, Base64.DEFAULT) ) );
				lostModeCommand.message = json.optString("message");
				lostModeCommand.phoneNumber = json.optString("phoneNumber");
				lostModeCommand.passcode = json.optString("passcode");
			}
		}
		else throw new Exception("Unable to parse command.");
		
		return lostModeCommand;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC FUNCTIONS
	// 
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void removeDeviceAdmin(Context context)
	{
		DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
		mDevicePolicyManager.removeActiveAdmin( PolicyAdminReceiver.getComponentName(context) );
	}

	/**
	 * Resets the device to defaults in this order. It first unhides everything through the app
	 * policy, then applies controller defaults, then resets Knox restrictions or, when
	 * DeviceInfo.isSonyDevice is true, applies ProfilePolicyApplier defaults. Last, it clears the
	 * stored restriction set.
	 */
	public static void enforceAllPolicies(Context mContext)
	{
		// Unhide all apps
		applyPolicies(mContext);

		// Apply default policies
		DevicePolicyController dpc = new DevicePolicyController(mContext);
		dpc.applyDefaults();

		// Samsung KNOX specific policies
		if (DeviceInfo.isKnoxSupported())
		{
			KnoxRestrictionsManager knox = new KnoxRestrictionsManager(mContext);
			knox.resetRestrictions();
		} else {
			// Apply latest policies
			if (DeviceInfo.isSonyDevice()) {
				ProfilePolicyApplier applier = new ProfilePolicyApplier(mContext);
				applier.applyDefaults();
			}
		}

		// Clear enterprise restrictions
		ConfigurationStore configStorage = new ConfigurationStore(mContext);
		configStorage.clearRestrictions();
	}

	// NOTE: Synchronized to avoid concurrent updates
	public static void applyProfileLockdown(Context mContext, boolean noHide)
	{
		synchronized (lock)
		{
			SharedPreferences sharedPref = mContext.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
			// The profileLockdownActive flag turns repeat calls into no-ops until
			// releaseProfileLockdown clears it.
			if (!sharedPref.getBoolean("profileLockdownActive", false))
			{
				DevicePolicyManager dpm = getDevicePolicyManager(mContext);
				PackageManager pm = mContext.getPackageManager();

				// Do not hide white listed apps, settings, etc
				List<String> ignoreList = new ArrayList<String>( Arrays.asList(mContext.getResources().getStringArray(ArrayIds.exemptPackages)) );
				ignoreList.add(mContext.getPackageName());

				// Do not hide dialer apps
				List<ResolveInfo> dialerApps = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo info : dialerApps) {
					if (info.activityInfo != null)
						ignoreList.add(info.activityInfo.packageName);
				}

				Set<String> lockdownPackages = new HashSet<String>();
				List<PackageInfo> installedPackages = null;
				// The list also includes packages that are uninstalled for this user but still
				// present on the device; the flag constant differs by API level.
				if (Build.VERSION.SDK_INT >= 24) {
					installedPackages = pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
				} else {
					installedPackages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				}
				ComponentName admin = PolicyAdminReceiver.getComponentName(mContext);
				// Apps are hidden when noHide is true or the device is below API 24, and suspended
				// otherwise. In both paths only packages with a launcher intent are affected.
				if (noHide || !(Build.VERSION.SDK_INT >= 24))
				{
					// Gather launcher based apps for lockdown
					for (PackageInfo info : installedPackages) {
						if (!ignoreList.contains(info.packageName)) {
							Intent launcherIntent = pm.getLaunchIntentForPackage(info.packageName);
							if (launcherIntent != null) {
								lockdownPackages.add(info.packageName);
							}
						}
					}

					// The package set and the flag are committed synchronously before any app is
					// hidden, so the release step can find them. If the commit fails, nothing is
					// hidden and the flag stays false.
					if (sharedPref.edit().putStringSet("hiddenApps", lockdownPackages).putBoolean("profileLockdownActive", true).commit())
					{
						for (String packageName : lockdownPackages) {
							boolean hidden = true;
							dpm.setApplicationHidden(admin, packageName, hidden);
						}
					}
				}
				else
				{
					// Gather launcher based apps for lockdown
					for (PackageInfo info : installedPackages)
					{
						if (!ignoreList.contains(info.packageName))
						{
							Intent launcherIntent = pm.getLaunchIntentForPackage(info.packageName);
							if (launcherIntent != null)
							{
								lockdownPackages.add(info.packageName);
							}
						}
					}

					// Stores the set under suspendedApps instead and suspends every package in one
					// call.
					if (sharedPref.edit().putStringSet("suspendedApps", lockdownPackages).putBoolean("profileLockdownActive", true).commit())
					{
						dpm.setPackagesSuspended(admin, lockdownPackages.toArray(new String[lockdownPackages.size()]), true);
					}
				}
			}
		}
	}

	// NOTE: Synchronized to avoid concurrent updates
	public static void releaseProfileLockdown(Context mContext)
	{
		synchronized (lock)
		{
			DevicePolicyManager dpm = getDevicePolicyManager(mContext);
			ComponentName admin = PolicyAdminReceiver.getComponentName(mContext);

			List<String> ignoreList = new ArrayList<String>( Arrays.asList(mContext.getResources().getStringArray(ArrayIds.exemptPackages)) );
			ignoreList.add(mContext.getPackageName());

			// The stored package sets are read but not removed; only the flag is reset at the end,
			// which lets applyProfileLockdown run again.
			SharedPreferences sharedPref = mContext.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
			// Suspension is undone only on API 24 and up, matching the levels where
			// applyProfileLockdown suspends.
			if (android.os.Build.VERSION.SDK_INT >= 24)
			{
				Set<String> suspendedApps = sharedPref.getStringSet("suspendedApps", null);
				if (suspendedApps != null)
				{
					dpm.setPackagesSuspended(admin, suspendedApps.toArray(new String[suspendedApps.size()]), false);
				}
			}

			// Apps in the stored blacklist stay hidden, so releasing the lockdown does not undo
			// app-policy blocking. Exempt packages and this app are skipped as well.
			final AppListStore appListRepo = new AppListStore(mContext);
			List<String> blacklisted = appListRepo.getBlacklist();
			Set<String> hiddenApps = sharedPref.getStringSet("hiddenApps", null);
			if (hiddenApps != null) {
				for ( String packageName : hiddenApps)
				{
					if (!ignoreList.contains(packageName) && !blacklisted.contains(packageName))
					{
						dpm.setApplicationHidden(admin, packageName, false);
					}
				}
			}

			// Save flag
			sharedPref.edit().putBoolean("profileLockdownActive", false).commit();
		}
	}

	// NOTE: Synchronized to avoid concurrent updates
	private static void applyPolicyRestrictions(Context context, RestrictionsConfig config)
	{
		synchronized (lock)	{
    		DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
    		// App lists are applied only while the device password is compliant. When the factory
    		// returns no policy, nothing changes.
    		if (PolicyUtils.isPasswordCompliant(context, mDevicePolicyManager))	{
    			// Apply app policy
    			AppPolicy appPolicy = AppPolicyFactory.createAppPolicy(context, mDevicePolicyManager);
    			if (appPolicy != null)
    			{
    				appPolicy.applyAppPolicy(context, config);
    			}
    		}
    	}
	}

	/**
	 * Runs the controller, then the Knox or ProfilePolicyApplier layer, then the app lists under
	 * the lock. The save comes last because the app policy reads the previously saved restrictions
	 * from ConfigurationStore to compare against.
	 */
	public static void enforcePolicy(Context mContext, RestrictionsConfig config)
	{
		// Apply default policies
		DevicePolicyController dpc = new DevicePolicyController(mContext);
		dpc.apply(config);

		// Samsung KNOX specific policies
		if (DeviceInfo.isKnoxSupported())
			new KnoxRestrictionsManager(mContext).applyPolicy(config);
		else {
			// Apply latest policies
			if (DeviceInfo.isSonyDevice()) {
				ProfilePolicyApplier applier = new ProfilePolicyApplier(mContext);
				applier.applyPolicy(config);
			}
		}

		// Apply app whitelist/blacklist
		DevicePolicyUtils.applyPolicyRestrictions(mContext, config);

		// Save to enterprise storage
		new ConfigurationStore(mContext).saveRestrictions(config);
	}
	
	/**
	 * Stops the Lost Mode service, passes command to LostModeSettings.setMessage and, on API 24
	 * and up, disables the lock-task service. A SecurityException schedules an immediate check
	 * through KnoxHelper when Knox is supported and is then rethrown. On unsupported devices the
	 * exception comes after the service has already been stopped.
	 */
	public static void disableLostMode(Context context, String command) throws Exception
	{
		// Stop background service
		Intent stopIntent = new Intent(context, LostModeService.class);
		context.stopService(stopIntent);
		
		LostModeSettings lostModeSettings = LostModeSettings.create(context, PolicyAdminReceiver.getComponentName(context));
		if (lostModeSettings.isSupported())
		{
			try {
				lostModeSettings.setMessage(command);
				if (Build.VERSION.SDK_INT >= 24) {
					// Disable LockTask Mode service
					DirectBootReceiver.disableLockTaskService(context);
				}
			} catch (SecurityException e) {
				if (DeviceInfo.isKnoxSupported()) {
					KnoxHelper.scheduleImmediateKpeCheck(context);
				}
				throw e;
			}
		}
		else throw new Exception("This device does not support Lost Mode.");
	}
	
	public static void updateLostMode(Context context, String command) throws Exception 
	{
		// Parsing comes first, so a malformed command throws before any setting changes.
		LostModeCommand lostModeCommand = parseCommand(command);
		
		LostModeSettings lostModeSettings = LostModeSettings.create(context, PolicyAdminReceiver.getComponentName(context));
		if (lostModeSettings.isSupported())
		{
			try {
				lostModeSettings.enableLostMode(lostModeCommand.passcode, lostModeCommand.footer, lostModeCommand.message,
						lostModeCommand.phoneNumber);
				
				if (Build.VERSION.SDK_INT >= 24)
					DirectBootReceiver.enableLockTaskService(context);
			} catch (SecurityException e) {
				// A SecurityException is swallowed here. The KnoxHelper check is scheduled only
				// when Knox is supported and the user is unlocked.
				boolean isActiveUser = DevicePolicyUtils.isUserUnlocked(context);
				if (DeviceInfo.isKnoxSupported() && isActiveUser) {
					KnoxHelper.scheduleImmediateKpeCheck(context);
				}
			}
		}
		else throw new Exception("This device does not support Lost Mode.");
	}
	
	public static DevicePolicyManager getDevicePolicyManager(Context c)
	{
		DevicePolicyManager mDevicePolicyManager = c.getSystemService (
			DevicePolicyManager.class
		);
		return mDevicePolicyManager;
	}
	
	// NOTE: Synchronized to avoid concurrent updates
	public static void applyPolicies(Context c)
	{
		// Runs under the shared lock so that unhiding cannot overlap lockdown or app-policy
		// changes.
		synchronized (lock) {
			DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(c);
			AppPolicy appPolicy = AppPolicyFactory.createAppPolicy(c, mDevicePolicyManager);
			if (appPolicy != null)
        	{
				// First, do unhide all apps
				appPolicy.unhideAll(c);
        	}
		}
	}
	
	/**
	 * Same query as applyProfileLockdown, so packages uninstalled for this user are included.
	 */
	public static List<PackageInfo> getInstalledPackages2(Context c)
	{	
		List<PackageInfo> packageList = null;
		if (android.os.Build.VERSION.SDK_INT >= 24)
		{
			PackageManager pm = c.getPackageManager();
			packageList = pm.getInstalledPackages( PackageManager.MATCH_UNINSTALLED_PACKAGES );
		}
		else
		{
			PackageManager pm = c.getPackageManager();
			packageList = pm.getInstalledPackages( PackageManager.GET_UNINSTALLED_PACKAGES );
		}
		
		return packageList;
	}
	
	public static int getPasswordQuality2(Context c)
	{
		// Any exception, such as a missing manager, yields PASSWORD_QUALITY_UNSPECIFIED instead of
		// propagating.
		try {
			DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(c);
			int passwordQuality = mDevicePolicyManager.getPasswordQuality(
				PolicyAdminReceiver.getComponentName(c)
			);
			return passwordQuality;
		} catch (Exception e) {
			// Nothing here since NullPointerException may occur
		}
		
		return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
	}
	
	public static boolean isPasswordSufficient(DevicePolicyManager mDevicePolicyManager)
	{
		// Any exception yields false.
		try {
			return mDevicePolicyManager.isActivePasswordSufficient();
		} catch (Exception e) {
			// Nothing here since NullPointerException may occur
		}
		
		return false;
	}

	//
	// Return true if the receiver is an active device admin.
	//
	public static boolean isDeviceAdminActive(Context context) {

		return isDeviceAdminActive(context, getDevicePolicyManager(context));
	}
	
	public static boolean isDeviceAdminActive(Context context, DevicePolicyManager mDevicePolicyManager) {

		return mDevicePolicyManager.isAdminActive(new ComponentName(context, PolicyAdminReceiver.class));
	}
	
	public static boolean isUninstalledForUser(android.content.pm.PackageInfo pkgInfo)
	{
		// True when the package record exists but FLAG_INSTALLED is clear, meaning it is not
		// installed for the current user. A missing ApplicationInfo gives false.
		ApplicationInfo appInfo = pkgInfo.applicationInfo;
		if (appInfo != null)
		{
			int flags = appInfo.flags;
			return ((flags & ApplicationInfo.FLAG_INSTALLED) == 0);
		}
		return false;
	}

	//Return true if the receiver has already been device owner or the managed profile owner.
	public static boolean isDeviceOrProfileOwner(final Context context) {

		final DevicePolicyManager manager =
			(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return isDeviceOrProfileOwner(context, manager);
	}
	
	public static boolean isDeviceOrProfileOwner(Context context, DevicePolicyManager mDevicePolicyManager) {

		return mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName())
				|| mDevicePolicyManager.isProfileOwnerApp(context.getPackageName());
	}

	//
	// Return true if the receiver has already been device owner.
	//
	public static boolean isDeviceOwner(Context context) {

		return isDeviceOwner(context, (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
	}
	
	public static boolean isDeviceOwner(Context context, DevicePolicyManager mDevicePolicyManager) {

		return mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName());
	}
	
	public static boolean checkLocationSettings(Context ctx)
	{
		// Returns true only when Google Play services is available and the settings check fails
		// with an ExecutionException, meaning the location settings do not satisfy the request.
		// Success, missing Play services and any other exception all return false. Tasks.await
		// blocks, so this has to run off the main thread; there it throws IllegalStateException,
		// which the generic catch turns into false.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS)
		{
		
			// Decide how quickly we need location
			LocationRequest mLocationRequest = new LocationRequest.Builder(100)			
			    .build();
			
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(mLocationRequest);
			
			// Check to see if (network) location is already available
			final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(ctx).checkLocationSettings(builder.build());
			try {
			    // Wait for the task to complete
				Tasks.await(task);
			} catch (ExecutionException e) {
				// Location settings are not satisfied
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	public static boolean hasLocationPermission(Context mContext)
	{
		// True only when the device has location hardware, fine location is granted and location
		// is switched on.
		if (mContext.getPackageManager().hasSystemFeature( PackageManager.FEATURE_LOCATION ))
		{
			if (ContextCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED)
			{
				if (isLocationEnabled( mContext ))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isLocationEnabled(Context mContext)
	{
		try {
			// From API 28 the LocationManager answer is used. Below that, or when the manager is
			// null, a LOCATION_MODE above 0 counts as enabled. A missing setting is treated as
			// enabled.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
			{
				LocationManager lm = mContext.getSystemService( LocationManager.class );
				if (lm != null) {
					return lm.isLocationEnabled();
				}
			}
			int locationMode = Settings.Secure.getInt(mContext.getContentResolver(),
				Settings.Secure.LOCATION_MODE);
			return locationMode > 0;
		} catch (Settings.SettingNotFoundException e) {
			return true;
		}
	}


	public static boolean isOwnerOfDevice(Context context, android.app.admin.DevicePolicyManager dpm)
	{
		// True for a device owner, or on API 30 and up for a profile owner on an
		// organization-owned device with a managed profile.
		return dpm.isDeviceOwnerApp( context.getPackageName() ) ||
			(android.os.Build.VERSION.SDK_INT >= 30 &&
			dpm.isProfileOwnerApp( context.getPackageName()) &&
			dpm.isOrganizationOwnedDeviceWithManagedProfile());
	}
	
	public static boolean isOrganizationOwned(android.app.admin.DevicePolicyManager dpm)
	{
		return android.os.Build.VERSION.SDK_INT >= 30 && dpm.isOrganizationOwnedDeviceWithManagedProfile();
	}
	
	public static Boolean isDeviceSecure(Context context)
	{
    	android.app.admin.DevicePolicyManager mDPM = getDevicePolicyManager(context);
    	int passwordQuality = mDPM.getPasswordQuality(PolicyAdminReceiver.getComponentName(context));
    	// When the admin requires a password quality above unspecified (0), the active password
    	// must satisfy it. Otherwise any lock that KeyguardManager reports as secure counts.
    	// Returns false only when that manager is null.
    	if (passwordQuality > 0)
    	{
    		return isPasswordSufficient(mDPM);
    	}
    	else
    	{
			android.app.KeyguardManager km = (android.app.KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null)
			{
				// True if the device is secured with a pin, password or pattern.
				return km.isDeviceSecure();
			}
    	}
		return false;
	}
	
	public static boolean hasManagedConfigurations(Context context)
	{
		android.content.SharedPreferences mSharedPreferences = context.getSharedPreferences (
			"com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE
		);
		
		// Checks only whether the key exists in that preferences file, not its value.
		return mSharedPreferences.contains("managed_configurations_admin_component");
	}

	// return true if this application is profile owner
	public static boolean isProfileOwner(Context context) {

		return isProfileOwner(context, getDevicePolicyManager(context));
	}

	public static boolean isProfileOwner(Context context, DevicePolicyManager mDevicePolicyManager) {

		// A null manager yields false instead of throwing.
		return mDevicePolicyManager != null && mDevicePolicyManager.isProfileOwnerApp(context.getPackageName());
	}

	// return true if this application is profile owner of a work profile on a device that is not organization-owned
	public static boolean isWorkProfile(Context context) {

		DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
		return isProfileOwner(context, mDevicePolicyManager) && !isOrganizationOwned(mDevicePolicyManager);
	}

	public static boolean isUserUnlocked(Context context)
	{
		// Below API 24, or when the UserManager is null, the user counts as unlocked.
		if (Build.VERSION.SDK_INT >= 24) {
			UserManager mUserMgr = (UserManager)context.getSystemService( Context.USER_SERVICE );
			if (mUserMgr != null && !mUserMgr.isUserUnlocked()) {
				return false;
			}
		}
		return true;
	}

}
