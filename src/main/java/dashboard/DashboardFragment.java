/*
 * Shows the dashboard list of pending setup items and carries out the action for whichever row the
 * user taps. The view model loads the items on a background executor and posts them to LiveData.
 * The fragment observes them on each resume or refresh, and it finishes its activity when the list
 * comes back empty. A tap goes through onItemClick to handleItemAction, which, depending on the
 * item type, opens an activity, requests a permission, queues a worker or starts a background
 * task. Those tasks hold the fragment weakly, run slow work on the application executor, post UI
 * work to the main handler and end by calling refresh.
 */
package dashboard;

import app.resources.LayoutIds;
import app.resources.StringIds;

import app.config.DevicePolicyHelper;
import app.config.EmptyOperations;
import app.config.DevicePolicyUtils;
import app.config.ShortcutBuilders;

import app.config2.ConfigurationStore;
import app.config2.WebClipConfig;

import app.ui.DialogActionListener;
import app.ui.LocationTrackingDialogFragment;

import app.common.CommonUtils;
import app.common.CryptoUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.NotificationHelper;
import app.common.PendingIntents;
import app.common.PermissionHelper;
import app.common.PreferenceStore;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.ShortcutAddedReceiver;
import com.welnera.mdm.ui.InstallationActivity;
import com.welnera.mdm.ui.NewAccountActivity;
import com.welnera.mdm.ui.VpnProfileActivity;
import com.welnera.mdm.work.AdminWorker;
import com.welnera.mdm.work.PermissionGrantStateWorker;
import com.welnera.mdm.work.UnlockTokenWorker;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements DialogActionListener, ItemAdapter.ItemClickListener {

    private DashboardViewModel viewModel;
    private RecyclerView recyclerView;

    /**
     * Launcher whose callback completes the reset-token flow started by requestDeviceCredential.
     * It is created in the constructor because the Activity Result API only accepts registration
     * before the fragment has been created.
     */
    private final ActivityResultLauncher<Intent> credentialLauncher;

    /**
     * Handles the local broadcasts registered in onResume and unregistered in onPause, so it only
     * fires while the fragment is resumed and attached, which is what lets every branch call
     * requireActivity.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            if (null == action) {
                return;
            }
            // A status change only reloads the list; the new items come through itemsObserver.
            if ("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED".equals(action)) {
                refresh();
                return;
            }
            // Once the profile has been removed the whole hosting activity is closed rather than
            // the list being refreshed.
            if ("com.welnera.mdm.ACTION_REMOVE_PROFILE_EXECUTED".equals(action)) {
                DashboardFragment.this.requireActivity().finish();
                return;
            }
            if ("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT".equals(intent.getAction())) {
                // A missing status extra reads as 0, which is PackageInstaller.STATUS_SUCCESS, so
                // such broadcasts fall through and do nothing.
                final int status = intent.getIntExtra("android.content.pm.extra.STATUS", 0);
                // For this status the system puts its confirmation screen in EXTRA_INTENT, and the
                // uninstall only goes on after that screen is started; every other status is
                // ignored here.
                if (PackageInstaller.STATUS_PENDING_USER_ACTION == status) {
                    final Intent noticeIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (null != noticeIntent) {
                        DashboardFragment.this.startActivity(noticeIntent);
                    }
                }
            }
        }
    };

    public DashboardFragment() {
        // Runs when the confirmation screen returns, whatever its result code. The token saved by
        // requestDeviceCredential is queued once and then removed from SystemState, so a later
        // callback finds nothing and queues nothing.
        credentialLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Context context = DashboardFragment.this.requireContext();
            final SharedPreferences sharedPrefs = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
            final String resetToken = sharedPrefs.getString("resetPasswordToken", null);
            if (null != resetToken) {
                UnlockTokenWorker.enqueueUnlockToken(context, resetToken);
                sharedPrefs.edit().remove("resetPasswordToken").apply();
            }
        });
    }

    /**
     * Creates random token bytes, registers them through DevicePolicyHelper and hands them to
     * UnlockTokenWorker as Base64. When the keyguard offers a confirmation screen, the token is
     * parked in SystemState until the credentialLauncher callback queues it; otherwise it is
     * queued straight away. Any exception becomes a short toast, reading "unknown error" when the
     * exception has no message.
     */
    private void requestDeviceCredential(Context context) {
        final byte[] resetToken = CryptoUtils.generateRandomBytes();
        try {
            final DevicePolicyHelper policyHelper = DevicePolicyHelper.create(context);
            // If the token is not accepted, nothing is stored, launched or queued.
            if (false == policyHelper.setResetToken(resetToken)) {
                return;
            }
            final String tokenBase64 = Base64.encodeToString(resetToken, Base64.DEFAULT);

            final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // KeyguardManager returns null here when no secure lock screen is set, which is the
            // case the else branch covers.
            final Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(
                    getString(StringIds.confirmCredentialTitle),
                    getString(StringIds.confirmCredentialDescription));
            // The token is kept until the user has confirmed the credential
            if (null != confirmIntent) {
                final SharedPreferences systemPrefs = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
                systemPrefs.edit().putString("resetPasswordToken", tokenBase64).apply();
                credentialLauncher.launch(confirmIntent);
            } else {
                UnlockTokenWorker.enqueueUnlockToken(context, tokenBase64);
            }
        } catch (Exception e) {
            final String message = TextUtils.isEmpty(e.getMessage()) ? "unknown error" : e.getMessage();
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the system screen that asks the user to activate PolicyAdminReceiver as device admin,
     * with an explanation string shown on that screen.
     */
    private Intent buildAdminIntent(Context context) {
        final ComponentName adminComponent = new ComponentName(context, PolicyAdminReceiver.class);
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getResources().getString(StringIds.deviceAdminExplanation));
        return intent;
    }

    /**
     * getItems queues a fresh background load on every call, so this method is also the reload
     * path. Observing again with the same observer and the same lifecycle owner does not add a
     * second subscription in LiveData.
     */
    private void observeItems() {
        viewModel.getItems().observe(this.getViewLifecycleOwner(), this.itemsObserver);
    }

    /**
     * Receives each list posted by the view model. An empty list means nothing is left to set up,
     * so the activity is finished; a missing adapter ends it the same way. Exceptions are logged
     * under the class name, falling back to the exception class when there is no message.
     */
    private final Observer<List<DashboardItem>> itemsObserver = items -> {
        try {
            final ItemAdapter adapter = ((ItemAdapter)recyclerView.getAdapter());
            if (null == adapter || items.isEmpty()) {
                requireActivity().finish();
                return;
            }
            adapter.setItems(items);
        } catch (Exception e) {
            final String message = (null != e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
            Log.e(DashboardFragment.class.getSimpleName(), message);
        }
    };

    /**
     * Maps the item type to one action. Types without a case here, including header type 6, do
     * nothing when tapped. For activity launches the item's extras are forwarded unchanged.
     */
    private void handleItemAction(DashboardItem item) {
        final Context context = requireContext();
        switch (item.getType()) {
            case 1:
            case 19: {
                final Intent intent = new Intent(context, NewAccountActivity.class);
                intent.putExtras(item.getExtras());
                startActivity(intent);
                break;
            }
            case 2:
            case 3: {
                final Intent intent = new Intent(context, InstallationActivity.class);
                intent.putExtras(item.getExtras());
                startActivity(intent);
                break;
            }
            case 4: {
                // Uninstalls are not performed in the fragment; the item's extras are handed to
                // AdminWorker as an uninstall action.
                AdminWorker.dispatchAction(context,"com.welnera.mdm.UNINSTALL_APP", item.extras);
                break;
            }
            case 9: {
                startActivity(buildAdminIntent(context));
                break;
            }
            case 10: {
                requestPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            }
            case 11: {
                final Intent intent;
                // Before Android N, or when the app is not profile owner, the plain set-password
                // screen is used; a profile owner on N or later asks for the parent profile's
                // password instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                    false == DevicePolicyUtils.isProfileOwner(context)) {
                    intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                } else {
                    intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                }
                startActivity(intent);
                break;
            }
            case 13: {
                final Intent intent = new Intent(context, VpnProfileActivity.class);
                intent.putExtras(item.getExtras());
                startActivity(intent);
                break;
            }
            case 14: {
                startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
                break;
            }
            case 15: {
                // Pinned shortcuts need API 26, so on older versions the tap is ignored. The
                // shortcut is built off the main thread from the stored web clip whose id matches
                // this item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Executor executor = ((MdmApplication) context.getApplicationContext()).executorService;
                    executor.execute(new CreateShortcutTask(this, item.getId()));
                }
                break;
            }
            case 8: {
                // The license fetch goes over the network, so it runs on the application executor,
                // and only where DeviceInfo reports Knox support.
                if (DeviceInfo.isKnoxSupported()) {
                    final Executor executor = ((MdmApplication) context.getApplicationContext()).executorService;
                    executor.execute(new FetchLicenseTask(this));
                }
                break;
            }
            case 16: {
                // Reset-password tokens are an API 26 feature, so older versions ignore this item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestDeviceCredential(context);
                }
                break;
            }
            case 17: {
                requestLocation();
                break;
            }
            case 18: {
                showLocationDialog(context);
                break;
            }
            case 20:
                // POST_NOTIFICATIONS is only a runtime permission from Android 13, so older
                // versions skip the request; as the last case it needs no break.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermission(context, Manifest.permission.POST_NOTIFICATIONS);
                }
        }
    }

    @Override
    public void onDialogButtonClick(String tag, int which) {
        final Context context = requireContext();
        // Only the location tracking dialog, which showLocationDialog shows under this same tag,
        // is handled; other tags are ignored.
        if ("LocationTrackingDialog".equals(tag)) {
            final boolean isApproved = (DialogInterface.BUTTON_POSITIVE == which);
            final SharedPreferences systemPrefs = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
            // Both the answer and the fact that the dialog was shown are stored. The enrollment
            // settings are then loaded and saved back with the extra true flag.
            systemPrefs.edit()
                    .putBoolean("locationPermissionDialogShown", true)
                    .putBoolean("locationTrackingApproved", isApproved)
                    .apply();
            PreferenceStore.saveEnrollmentSettings(context, PreferenceStore.loadEnrollmentSettings(context), true);
            if (isApproved) {
                // With permission control, the grant is applied through a worker and the location
                // settings check runs at once. Without it, a runtime request is made when location
                // is on, and otherwise the location settings check comes first.
                if (PermissionHelper.canControlPermissions(context)) {
                    final String packageName = context.getPackageName();
                    final String permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
                    PermissionGrantStateWorker.enqueue(context, packageName, permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    requestLocation();
                } else {
                    if (DevicePolicyUtils.isLocationEnabled(context)) {
                        requireActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    } else {
                        requestLocation();
                    }
                }
            } else {
                // Declining only revokes the permission when it is already held and the app can
                // set grant states; otherwise only the stored answer changes.
                if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    final boolean hasAdminControl = PermissionHelper.canControlPermissions(context);
                    if (hasAdminControl) {
                        final String packageName = context.getPackageName();
                        final String permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
                        PermissionGrantStateWorker.enqueue(context, packageName, permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                    }
                }
            }
            // Reloads the list in every branch so the item reflects the stored answer.
            refresh();
        }
    }

    @Override
    public void onItemClick(DashboardItem item) {
        handleItemAction(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        // The layout's root is expected to be the RecyclerView that onViewCreated configures.
        final int layoutId = LayoutIds.dashboardFragment;
        return layoutInflater.inflate(layoutId, viewGroup, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches the fragment while it
        // is paused.
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this.requireContext());
        broadcaster.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming after a launched screen returns reloads the list; a detached fragment skips
        // both registration and reload.
        final Context context = this.getContext();
        if (null == context) {
            return;
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED");
        intentFilter.addAction("com.welnera.mdm.ACTION_REMOVE_PROFILE_EXECUTED");
        intentFilter.addAction("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT");

        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
        observeItems();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the hosting activity, so the same instance and its LiveData
        // survive recreation of this fragment's view.
        viewModel = new ViewModelProvider(this.requireActivity()).get(DashboardViewModel.class);
        NotificationHelper.clearNotifications(requireContext());
        if (view instanceof RecyclerView) {
            (this.recyclerView = ((RecyclerView) view)).addItemDecoration(new DividerItemDecoration(this.requireContext(), DividerItemDecoration.VERTICAL));
            recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
            // The fragment is the click listener, so every row tap arrives in onItemClick.
            recyclerView.setAdapter(new ItemAdapter(this));
        }
    }

    /**
     * Asks Play services whether the current location settings can serve a request built with a
     * 100 ms interval. On success the list is refreshed. When the user can fix the settings, the
     * system resolution dialog is started for the activity; other failures are ignored.
     */
    protected void requestLocation() {
        final FragmentActivity activity = this.requireActivity();
        final LocationRequest request = new LocationRequest.Builder(100L).build();
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        // Location settings that can be fixed by the user are offered for resolution
        task.addOnFailureListener(activity, exception -> {
            if (exception instanceof ResolvableApiException) {
                try {
                    final ResolvableApiException resolvable = (ResolvableApiException) exception;
                    // The listener runs later, when the fragment may be detached, so the activity
                    // is checked again instead of using the captured one.
                    if (null != this.getActivity()) {
                        resolvable.startResolutionForResult(this.getActivity(), 17);
                    }
                } catch (IntentSender.SendIntentException ignored) {}
            }
        });
        task.addOnSuccessListener(locationSettings -> DashboardFragment.this.refresh());
    }

    protected void showLocationDialog(Context context) {
        // The customer name from the enrollment settings is shown in the dialog, and the tag
        // passed to show is the one onDialogButtonClick matches.
        final LocationTrackingDialogFragment tracker = LocationTrackingDialogFragment.newInstance(PreferenceStore.loadEnrollmentSettings(context).getCustomerName());
        tracker.show(getChildFragmentManager(), "LocationTrackingDialog");
    }


    /**
     * Tries a silent grant through device policy first and stops only if that grant succeeded.
     * Otherwise it falls back to the runtime permission dialog with request code 0, whose result
     * goes to the activity rather than to this fragment.
     */
    protected void requestPermission(Context context, String permissionName) {
        if (PermissionHelper.canControlPermissions(context)) {
            final boolean isGranted = PermissionHelper.grantPermission(context, permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            if (isGranted) {
                return;
            }
        }
        final FragmentActivity activity = requireActivity();
        activity.requestPermissions(new String[] {permissionName}, 0);
    }

    /**
     * Reloads by re-observing, which starts a new background load in the view model.
     */
    public void refresh() {
        observeItems();
    }

    /**
     * Loads the web clip stored under the item id and builds a shortcut that opens its URL with a
     * launcher-sized icon decoded from Base64. It then hands the shortcut to PinShortcutTask on
     * the main handler. The fragment is held weakly so a queued task does not keep a closed screen
     * in memory.
     */
    private static class CreateShortcutTask implements Runnable {

        private final WeakReference<DashboardFragment> fragmentRef;
        private final long itemId;

        CreateShortcutTask(DashboardFragment fragment, long itemId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.itemId = itemId;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void run() {
            final DashboardFragment fragment = this.fragmentRef.get();
            // A fragment that is gone, detached or has no stored clip ends the task without a
            // message.
            if (null == fragment) {
                return;
            }
            final Context context = fragment.getContext();
            if (null == context) {
                return;
            }
            final ConfigurationStore store = new ConfigurationStore(context);
            final WebClipConfig shortcut = store.getShortcutById(itemId);
            if (null != shortcut) {
                // Any failure, such as an icon string that Base64 cannot decode, is only logged,
                // and no pin request is made.
                try {
                    final Uri shortcutUri = Uri.parse(shortcut.getUrl2());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, shortcutUri);

                    final byte[] decodedIcon = Base64.decode(shortcut.getIcon(), Base64.DEFAULT);
                    final int iconSize = CommonUtils.getLauncherIconSize(context);
                    final Bitmap icon = CommonUtils.decodeScaledBitmap(decodedIcon, iconSize);

                    EmptyOperations.noOp();

                    final ShortcutInfo.Builder builder = ShortcutBuilders.createShortcutBuilder(context, shortcut.getLabel());
                    builder.setShortLabel(shortcut.getName());
                    builder.setIntent(intent);
                    builder.setIcon(Icon.createWithBitmap(icon));

                    final MdmApplication application = ((MdmApplication) context.getApplicationContext());
                    application.mainHandler.post(new PinShortcutTask(fragment, builder.build()));

                } catch (Exception e) {
                    final String message = (null != e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
                    Log.e(this.getClass().getSimpleName(), message);
                }
            }
        }
    }

    /**
     * Asks the launcher to pin a finished shortcut and runs on the main handler.
     */
    private static class PinShortcutTask implements Runnable {

        private final WeakReference<DashboardFragment> fragmentRef;
        private final String logTag = this.getClass().getSimpleName();
        private final ShortcutInfo shortcut;

        @RequiresApi(api = Build.VERSION_CODES.O)
        PinShortcutTask(DashboardFragment fragment, ShortcutInfo shortcut) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.shortcut = shortcut;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void run() {
            // The fragment may have been released or detached while the task waited in the main
            // queue.
            final DashboardFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            try {
                final Context context = fragment.getContext();
                if (null == context) {
                    return;
                }
                final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // The callback broadcast goes to ShortcutAddedReceiver and carries the shortcut
                // id. The system sends it only if the pin succeeds.
                final Intent intent = new Intent(context, ShortcutAddedReceiver.class);
                intent.setAction("com.welnera.mdm.SHORTCUT_ADDED");
                intent.putExtra("com.welnera.mdm.shortcutId", shortcut.getId());

                // With request code 0 and FLAG_UPDATE_CURRENT, every pin request shares one
                // PendingIntent, and its extras are replaced by the newest shortcut id.
                final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                final PendingIntent pendingIntent = PendingIntents.createBroadcast(context, 0, intent, flags);

                Objects.requireNonNull(shortcutManager);
                shortcutManager.requestPinShortcut(shortcut, pendingIntent.getIntentSender());
                // The refresh runs right after the request is made, not after the user accepts the
                // pin.
                fragment.refresh();
            } catch (Exception e) {
                final String message = (null != e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
                Log.e(logTag, message);
            }
        }
    }

    /**
     * Fetches the license keys for this device id from the registration URL on a background
     * thread. A status other than 200, or a body that is not JSON, ends the task with no feedback.
     * On success both keys go to ActivateLicenseTask on the main handler.
     */
    private static class FetchLicenseTask implements Runnable {

        private final WeakReference<DashboardFragment> fragmentRef;

        FetchLicenseTask(DashboardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            final DashboardFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            final Context context = fragment.getContext();
            if (null == context) {
                return;
            }
            final String url = CommonUtils.getRegistrationUrl(context);
            final HttpClient request = new HttpClient(url);

            final String deviceId = DeviceInfo.getDeviceId(context);
            final HttpResponse response = request.fetchLicense(deviceId);
            final int statusCode = response.getStatusCode();
            if (200 != statusCode) {
                return;
            }
            try {
                final JSONObject jsonObject = new JSONObject(response.getBody());
                // optString returns "" for a missing key, and in Android's org.json it returns
                // "null" for an explicit JSON null; ActivateLicenseTask tests for both.
                final String kpeKey = jsonObject.optString("KPEKey");
                final String compatibilityKey = jsonObject.optString("CompatibilityKey");
                final MdmApplication application = (MdmApplication) (context.getApplicationContext());

                application.mainHandler.post(new ActivateLicenseTask(fragment, kpeKey, compatibilityKey));
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Stores and activates the fetched Knox license on the main thread, or tells the user that no
     * key came back.
     */
    private static class ActivateLicenseTask implements Runnable {

        private final WeakReference<DashboardFragment> fragmentRef;
        private final String kpeKey;
        private final String compatibilityKey;

        ActivateLicenseTask(DashboardFragment fragment, String kpeKey, String compatibilityKey) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.kpeKey = kpeKey;
            this.compatibilityKey = compatibilityKey;
        }

        @Override
        public void run() {
            final DashboardFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (null == activity) {
                return;
            }
            // A finishing activity cannot host the dialog, so the task stops here without
            // refreshing.
            if (activity.isFinishing()) {
                return;
            }
            // For example, a body of {"KPEKey": null} yields the string "null" and shows the
            // missing-key dialog, while {"KPEKey": "abc"} stores "abc" and requests activation.
            if (JSONObject.NULL.toString().equals(kpeKey) || TextUtils.isEmpty(kpeKey)) {
                new MaterialAlertDialogBuilder(activity).setMessage(StringIds.licenseKeyMissing).setPositiveButton(StringIds.buttonOk, null).show();
            } else {
                KnoxHelper.storeLicenseKey(activity, "KPEKey", kpeKey);
                if (null != compatibilityKey) {
                    KnoxHelper.storeLicenseKey(activity, "CompatibilityKey", compatibilityKey);
                }
                KnoxEnterpriseLicenseManager.getInstance(activity).activateLicense(kpeKey);
            }
            // Refreshes after either branch, so the license item can update.
            fragment.refresh();
        }
    }
}
