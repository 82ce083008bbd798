/*
 * Shows the enrolled device's status screen: service links, alert counts, user and group, server,
 * admin and ownership states, licence and app version, plus a menu to unenroll, sync or open the
 * privacy policy. populateItems fills the adapter from stored preferences when the view is
 * created, and onResume then queues ProfileSyncTask and StatsLoader on the application's shared
 * executor. The background tasks do the disk and network work and post CountsUpdater or
 * ProfileRefresher to the application's main handler. Those update StatusItem rows found by key
 * and call refresh. Every task holds the fragment through a WeakReference, so queued work does not
 * keep a closed screen alive and returns once it is gone.
 */
package app.status;

import app.config.DevicePolicyUtils;

import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.KnoxHelper;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.common.SetupReminderCollector;

import app.network.HttpClient;
import app.network.HttpResponse;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.MipmapIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import device.info.CurrentUser;
import device.info.PayloadDecoder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.UnenrollmentService;
import com.welnera.mdm.ui.ChangeAccountActivity;
import com.welnera.mdm.ui.PrivacyPolicyActivity;
import com.welnera.mdm.ui.alerts.UserTasksActivity;
import com.welnera.mdm.ui.content.ContentActvity;
import com.welnera.mdm.ui.messages.MessagesActivity;
import com.welnera.mdm.ui.selfservice.SelfServiceActivity;
import com.welnera.mdm.work.ServerCommandWorker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.text.DateFormat;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class StatusFragment
extends Fragment
implements StatusAdapter.ItemClickListener {
    private static final String TAG = "StatusFragment";
    /**
     * Created in onViewCreated and reached by background results through getAdapter2 or the
     * RecyclerView, so it is null before the view exists.
     */
    private StatusAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The username and group rows are refreshed only while the fragment is still attached and getResultCode()
     * returns -1, which is the platform's RESULT_OK value.
     */
    @SuppressLint(value={"NotifyDataSetChanged"})
    private final ActivityResultLauncher<Intent> accountLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Context context = this.getContext();
        if (context == null || result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        // Values are reloaded from the stores rather than read from the result intent. The stored
        // user name wins, and the registration username is the fallback when it is empty.
        device.info.EnrollmentConfig config = PreferenceStore.loadRegistrationParameters(context);
        CurrentUser user = PreferenceStore.loadUserInfo(context);
        StatusItem item = this.adapter.findItem("username");
        if (item != null) {
            if (TextUtils.isEmpty(user.getUser())) {
                item.value = config.getUsername();
            } else {
                item.value = user.getUser();
            }
        }
        if ((item = this.adapter.findItem("groupProfile")) != null) {
            item.value = user.getGroup();
        }
        this.adapter.refresh();
    });
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
     * resumed. It listens through LocalBroadcastManager, so only broadcasts sent inside this app
     * arrive.
     */
    final BroadcastReceiver statusReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored, and any action other than the two below
            // falls through the switch.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED": {
                    // LocalBroadcastManager delivers on the main thread, so recounting is moved to
                    // the shared executor and StatsLoader posts the result back.
                    Executor executor = ((MdmApplication)context.getApplicationContext()).executorService;
                    executor.execute(new StatsLoader(StatusFragment.this));
                    return;
                }
                case "com.welnera.mdm.ACTION_REMOVE_PROFILE_EXECUTED": {
                    // The fragment may already be detached here, so getActivity is null-checked
                    // instead of calling requireActivity.
                    Activity activity = StatusFragment.this.getActivity();
                    if (activity == null) return;
                    activity.finish();
                    return;
                }
            }
        }
    };

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    @Override
    public void onItemClick(StatusItem item) {
        // Only rows in state 2 react. populateItems and the updaters give state 0 or 1 to rows
        // that must stay inert, for example the actions row while its count is zero.
        if (item.state != 2) {
            return;
        }
        String key = item.key;
        switch (key) {
            case "actions": {
                this.startActivity(new Intent(this.requireActivity(), UserTasksActivity.class));
                return;
            }
            case "messages": {
                this.startActivity(new Intent(this.requireActivity(), MessagesActivity.class));
                return;
            }
            // The account screen goes through accountLauncher so its result can refresh the
            // username and group rows. The other keys simply start an activity.
            case "username": {
                Intent launchIntent = new Intent(this.requireActivity(), ChangeAccountActivity.class);
                this.accountLauncher.launch(launchIntent);
                return;
            }
            case "selfService": {
                this.startActivity(new Intent(this.requireActivity(), SelfServiceActivity.class));
                return;
            }
            case "content": {
                this.startActivity(new Intent(this.requireActivity(), ContentActvity.class));
                return;
            }
        }
    }

    public StatusAdapter getAdapter2() {
        return this.adapter;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentStatus, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. An IllegalArgumentException from this call is
        // logged instead of failing the pause.
        try {
            LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(this.statusReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.e("StatusFragment", "Receiver not registered");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = this.getActivity();
        // Without an activity, nothing is registered or loaded.
        if (activity == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED");
        filter.addAction("com.welnera.mdm.ACTION_REMOVE_PROFILE_EXECUTED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(this.statusReceiver, filter);
        // Only enrollment status 2 keeps the screen open, and every resume then re-syncs the
        // profile and recounts alerts. Any other status closes the host activity.
        if (PreferenceStore.getEnrollmentStatus(activity) == 2) {
            Executor executor = ((MdmApplication)this.requireContext().getApplicationContext()).executorService;
            executor.execute(new ProfileSyncTask(this));
            executor.execute(new StatsLoader(this));
        } else {
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity host = this.requireActivity();
        // The provider is bound to the view lifecycle owner, so it is removed with the view and
        // added again on each onViewCreated.
        host.addMenuProvider(new MenuProvider(){

            @Override
            public void onMenuClosed(Menu menu) {
                MenuProvider.super.onMenuClosed(menu);
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(MenuIds.statusMenu, menu);
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                // Unenroll is shown unless the stored flag is false, and a missing preference
                // counts as allowed. ProfileRefresher invalidates the menu when the server's
                // unenroll flag changes, which runs this check again.
                MenuItem unenrollItem = menu.findItem(ViewIds.actionUnenroll);
                if (unenrollItem != null) {
                    Context context = StatusFragment.this.requireContext();
                    SharedPreferences prefs = context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE);
                    boolean allowUnenroll = prefs.getBoolean("AllowUserUnenroll", true);
                    unenrollItem.setVisible(allowUnenroll);
                }
                MenuProvider.super.onPrepareMenu(menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                Activity activity = StatusFragment.this.requireActivity();
                int id = item.getItemId();
                if (id == ViewIds.actionUnenroll) {
                    // The flag is checked again when the item is clicked. When it is false, the
                    // click is still consumed but no dialog appears.
                    SharedPreferences prefs = activity.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE);
                    boolean allowUnenroll = prefs.getBoolean("AllowUserUnenroll", true);
                    if (allowUnenroll) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(StringIds.unenrollTitle);
                        builder.setMessage(StringIds.unenrollMessage);
                        builder.setNegativeButton(StringIds.cancel, null);
                        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> {
                            // The application context is passed because the activity is finished
                            // right after unenrollment is started.
                            Context appContext = activity.getApplicationContext();
                            UnenrollmentService.startUnenrollment(appContext);
                            activity.finish();
                        });
                        builder.show();
                    }
                    return true;
                }
                if (id == ViewIds.actionSyncNow) {
                    // This only enqueues the worker, so the toast confirms the request and says
                    // nothing about its outcome.
                    ServerCommandWorker.enqueue(activity);
                    Toast.makeText(activity.getApplicationContext(), StringIds.syncStarted, Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (id == ViewIds.actionPrivacyPolicy) {
                    StatusFragment.this.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
                    return true;
                }
                return false;
            }
        }, this.getViewLifecycleOwner());
        // The adapter must exist before populateItems and LogoLoader run, since both reach rows
        // through it.
        this.adapter = new StatusAdapter(host, this);
        this.recyclerView = view.findViewById(ViewIds.statusList);
        DividerItemDecoration divider = new DividerItemDecoration(host, DividerItemDecoration.VERTICAL);
        this.recyclerView.addItemDecoration(divider);
        LinearLayoutManager layoutManager = new LinearLayoutManager(host);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.populateItems();
        Executor executor = ((MdmApplication)host.getApplicationContext()).executorService;
        // The stored logo file is read off the main thread and applied to the logo row when the
        // task posts back.
        executor.execute(new LogoLoader(this));
    }

    /**
     * Builds every row once from stored data. The add order is the on-screen order, and the keys
     * given here are what findItem later uses, so rows added with a null key can never be updated.
     */
    @SuppressLint(value={"NotifyDataSetChanged"})
    private void populateItems() {
        Context context = this.requireContext();
        EnrollmentConfig prefs = PreferenceStore.loadEnrollmentSettings(context);
        device.info.EnrollmentConfig registrationConfig = PreferenceStore.loadRegistrationParameters(context);
        CurrentUser userInfo = PreferenceStore.loadUserInfo(context);
        // The logo row carries the stored enroll message as its text. LogoLoader and
        // ProfileRefresher set its icon later.
        this.adapter.setLogoId("customerLogoId", prefs.getEnrollMessage());
        this.adapter.addHeader(StringIds.servicesHeader);
        this.adapter.addLinkItem("selfService", 2, this.getString(StringIds.selfServiceTitle), this.getString(StringIds.selfServiceSummary));
        this.adapter.addLinkItem("content", 2, this.getString(StringIds.contentTitle), this.getString(StringIds.contentSummary));
        this.adapter.addHeader(StringIds.alertsHeader);
        // The actions row starts in state 1 with the no-actions text, so it ignores clicks until
        // CountsUpdater reports a non-zero count.
        this.adapter.addLinkItem("actions", 1, this.getString(StringIds.actionsTitle), this.getString(StringIds.noActions));
        this.adapter.addLinkItem("messages", 2, this.getString(StringIds.messagesTitle), this.getString(StringIds.noMessages));
        this.adapter.addHeader(StringIds.deviceHeader);
        // Username falls back to the registration username when the stored user is empty. In both
        // branches the row is clickable (state 2) only if the settings allow a user change.
        if (!TextUtils.isEmpty(userInfo.getUser())) {
            int state = prefs.isAllowUserChange() ? 2 : 0;
            this.adapter.addTextItem("username", state, StringIds.usernameLabel, userInfo.getUser());
        } else {
            int state = prefs.isAllowUserChange() ? 2 : 0;
            this.adapter.addTextItem("username", state, StringIds.usernameLabel, registrationConfig.getUsername());
        }
        this.adapter.addTextItem("groupProfile", 0, StringIds.groupProfileLabel, userInfo.getGroup());
        String serverUrl = this.normalizeServerUrl(registrationConfig.getServerUrl());
        this.adapter.addTextItem("server", 0, StringIds.serverLabel, serverUrl);
        // A stored time of 0, the default when none was saved, leaves the last-update row out
        // entirely.
        long lastCommandTime = this.getLastCommandTime(context);
        if (lastCommandTime != 0L) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // java.sql.Date extends java.util.Date, so the formatter accepts it and prints date
            // and time in the short style.
            this.adapter.addTextItem("lastUpdate", 0, StringIds.lastUpdateLabel, format.format(new Date(lastCommandTime)));
        }
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        // Admin activity is checked against this app's own admin component.
        int statusId = dpm.isAdminActive(PolicyAdminReceiver.getComponentName(context)) ? StringIds.statusYes : StringIds.statusNo;
        this.adapter.addStatusItem("adminStatus", 0, StringIds.adminStatusLabel, statusId);
        int deviceOwnerStatusId = DevicePolicyUtils.isDeviceOwner(context, dpm) ? StringIds.statusYes : StringIds.statusNo;
        this.adapter.addStatusItem("deviceOwnerStatus", 0, StringIds.deviceOwnerLabel, deviceOwnerStatusId);
        AccountManager accountManager = AccountManager.get(context);
        // The answer is yes when at least one account of type "com.google.work" exists on the
        // device.
        int workAccountStatusId = accountManager.getAccountsByType("com.google.work").length > 0 ? StringIds.statusYes : StringIds.statusNo;
        this.adapter.addStatusItem("workAccountStatus", 0, StringIds.workAccountLabel, workAccountStatusId);
        // This row is always added as yes and with a null key, so nothing can update it.
        this.adapter.addStatusItem(null, 0, StringIds.enrolledLabel, StringIds.statusYes);
        // The licence row appears only on supported devices with a stored licence key. Error code
        // 0 shows the KnoxHelper.getEdmVersion value tagged premium or standard, and any other
        // code shows the invalid-licence status.
        if (DeviceInfo.isKnoxSupported()) {
            // Mode 0 is the same value as Context.MODE_PRIVATE.
            SharedPreferences knoxPrefs = context.getSharedPreferences("samsungKpeLicense", 0);
            String licenseKey = knoxPrefs.getString("licenseKey", null);
            if (licenseKey != null) {
                int errorCode = knoxPrefs.getInt("licenseErrorCode", 0);
                if (errorCode == 0) {
                    boolean isPremium = knoxPrefs.getBoolean("IsPremiumKey", false);
                    String edmVersion = KnoxHelper.getEdmVersion();
                    String licenseText = isPremium ? edmVersion + " (premium)" : edmVersion + " (standard)";
                    this.adapter.addTextItem(null, 0, StringIds.knoxLicenseLabel, licenseText);
                } else {
                    this.adapter.addStatusItem(null, 0, StringIds.knoxLicenseLabel, StringIds.knoxLicenseInvalid);
                }
            }
        }
        PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, context.getPackageName(), false);
        // The version row is still added, with a null value, when package info cannot be read.
        String versionName = packageInfo != null ? packageInfo.versionName : null;
        this.adapter.addTextItem(null, 0, StringIds.versionLabel, versionName);
        this.adapter.refresh();
    }

    private String normalizeServerUrl(String serverUrl) {
        if (null == serverUrl) {
            return null;
        }
        String cleanUrl = serverUrl.replace("https://", "").replace("http://", "");
        if (cleanUrl.endsWith("/")) {
            cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
        }
        return cleanUrl;
    }

    private long getLastCommandTime(Context context) {
        // Returns 0 when nothing is stored, and populateItems treats 0 as "never". Any other value
        // is turned into a Date as epoch milliseconds.
        return context.getSharedPreferences("ReceivedCommands", Context.MODE_PRIVATE).getLong("CommandTime", 0L);
    }

    /**
     * Only the icon of the logo row is replaced, and nothing happens when no row has that key.
     */
    public void setCustomerLogo(Resources resources, Bitmap logoBitmap) {
        StatusItem item = this.adapter.findItem("customerLogoId");
        if (item != null) {
            item.icon = new BitmapDrawable(resources, logoBitmap);
        }
    }

    /**
     * Plain holder filled by StatsLoader on the executor and read by CountsUpdater on the main
     * thread after the post.
     */
    public static class StatusCounts {
        public int messageCount;
        public int actionCount;
    }

    /**
     * Applies counts on the main thread, after checking isAdded because getString and getResources
     * need an attached fragment. With actionCount 3, the actions row shows the pendingActions
     * plural formatted with 3 and moves to state 2 so it opens the tasks screen. With 0 it shows
     * the no-actions text and drops to state 1. For the messages row, only the text changes.
     */
    @SuppressLint(value={"NotifyDataSetChanged"})
    private static class CountsUpdater
    implements Runnable {
        private final WeakReference<StatusFragment> fragmentRef;
        private final StatusCounts counts;

        CountsUpdater(StatusFragment fragment, StatusCounts counts) {
            this.fragmentRef = new WeakReference<StatusFragment>(fragment);
            this.counts = counts;
        }

        @Override
        public void run() {
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            StatusAdapter adapter = fragment.getAdapter2();
            StatusItem item = adapter.findItem("actions");
            if (item != null) {
                if (this.counts.actionCount == 0) {
                    item.value = fragment.getString(StringIds.noActions);
                    item.state = 1;
                } else {
                    Resources resources = fragment.getResources();
                    item.value = resources.getQuantityString(MipmapIds.pendingActions, this.counts.actionCount, this.counts.actionCount);
                    item.state = 2;
                }
            }

            item = adapter.findItem("messages");
            if (item != null) {
                if (this.counts.messageCount == 0) {
                    item.value = fragment.getString(StringIds.noMessages);
                } else {
                    Resources resources = fragment.getResources();
                    item.value = resources.getQuantityString(MipmapIds.unreadMessages, this.counts.messageCount, this.counts.messageCount);
                }
            }

            adapter.refresh();
        }
    }

    /**
     * Counts alerts and unread messages off the main thread, then hands them to CountsUpdater
     * through the application's main handler. If the fragment or its context is already gone,
     * nothing is posted.
     */
    private static class StatsLoader
    implements Runnable {
        private final WeakReference<StatusFragment> fragmentRef;

        StatsLoader(StatusFragment fragment) {
            this.fragmentRef = new WeakReference<StatusFragment>(fragment);
        }

        @Override
        public void run() {
            StatusCounts counts = new StatusCounts();
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Context context = fragment.getContext();
            if (null == context) {
                return;
            }

            SetupReminderCollector collector = new SetupReminderCollector(context);
            counts.actionCount = collector.getAlertCount(false);
            counts.messageCount = collector.getUnreadMessageCount();

            MdmApplication app = (MdmApplication) context.getApplicationContext();
            Handler handler = app.mainHandler;
            handler.post(new CountsUpdater(fragment, counts));
        }
    }

    /**
     * Decodes the previously saved logo file from app storage and posts the bitmap to
     * setCustomerLogo on the main thread.
     */
    private static class LogoLoader
    implements Runnable {
        private final WeakReference<StatusFragment> fragmentRef;
        private final WeakReference<Context> contextRef;

        LogoLoader(StatusFragment fragment) {
            this.fragmentRef = new WeakReference<StatusFragment>(fragment);
            // The application context is captured in the constructor, while the fragment is
            // attached, because requireContext would throw on a detached fragment.
            this.contextRef = new WeakReference<Context>(fragment.requireContext().getApplicationContext());
        }

        @Override
        public void run() {
            Context context = this.contextRef.get();
            if (null == context) {
                return;
            }
            Bitmap logoBitmap = null;
            // A missing file raises FileNotFoundException, which is an IOException, so a device
            // that never saved a logo just gets no icon. A file that does not decode yields null
            // and also stops at the check below.
            try (InputStream logoStream = context.openFileInput("logotype.img");){
                logoBitmap = BitmapFactory.decodeStream(logoStream);
            }
            catch (IOException e) {
                // No readable stored logo: nothing to show
            }
            if (null == logoBitmap) {
                return;
            }
            Bitmap logo = logoBitmap;
            // The cast holds because contextRef was filled from getApplicationContext.
            MdmApplication app = (MdmApplication) context;
            Handler handler = app.mainHandler;
            handler.post(() -> {
                // The fragment is looked up again on the main thread, since it may have been
                // collected after the file was read.
                StatusFragment fragment = this.fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.setCustomerLogo(context.getResources(), logo);
            });
        }
    }

    /**
     * Carries what ProfileSyncTask learned to ProfileRefresher. profile stays null unless the user
     * changed, settings stays null unless server settings were parsed, and logoBitmap stays null
     * unless a logo was written and decoded.
     */
    public static class SyncResult {
        public boolean profileChanged;
        public CurrentUser profile;
        public EnrollmentConfig settings;
        public boolean menuChanged;
        public Bitmap logoBitmap;
    }

    /**
     * Applies a SyncResult on the main thread through the adapter attached to the RecyclerView.
     * Any exception is logged and drops the rest of the update.
     */
    @SuppressLint(value={"NotifyDataSetChanged"})
    private static class ProfileRefresher
    implements Runnable {
        private final WeakReference<StatusFragment> fragmentRef;
        private final SyncResult result;

        ProfileRefresher(StatusFragment fragment, SyncResult result) {
            this.fragmentRef = new WeakReference<StatusFragment>(fragment);
            this.result = result;
        }

        @Override
        public void run() {
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                RecyclerView recyclerView = fragment.getRecyclerView();
                StatusAdapter adapter = (StatusAdapter) recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                StatusItem logoItem = adapter.findItem("customerLogoId");
                // A freshly written logo replaces the icon whether or not profileChanged is set.
                if (logoItem != null && this.result.logoBitmap != null) {
                    logoItem.icon = new BitmapDrawable(null, this.result.logoBitmap);
                }
                // profileChanged can be set by a settings change alone while profile stays null.
                // In that case the texts are left untouched and only the username state is recomputed.
                if (this.result.profileChanged && null != this.result.settings) {
                    String message;
                    // The logo text is taken from the settings only when a new profile was also
                    // fetched.
                    if (null != logoItem && null != this.result.profile) {
                        message = this.result.settings.getEnrollMessage();
                        logoItem.value = message;
                    }
                    StatusItem usernameItem = adapter.findItem("username");
                    if (usernameItem != null) {
                        if (null != this.result.profile && !TextUtils.isEmpty(this.result.profile.getUser())) {
                            usernameItem.value = this.result.profile.getUser();
                        }
                        // The row is clickable only when the server allows a user change and
                        // enroll authentication is not "None". For example, allowUserChange true
                        // with "None" gives state 0.
                        boolean userChangeAllowed = this.result.settings.isAllowUserChange() && !"None".equals(this.result.settings.getEnrollUserAuthentication());
                        usernameItem.state = userChangeAllowed ? 2 : 0;
                    }
                    if (null != this.result.profile && (usernameItem = adapter.findItem("groupProfile")) != null) {
                        message = this.result.profile.getGroup();
                        usernameItem.value = message;
                    }
                }
                adapter.refresh();
                // invalidateOptionsMenu makes the menu provider run onPrepareMenu again, updating
                // the unenroll item's visibility.
                if (this.result.menuChanged) {
                    Activity activity = fragment.getActivity();
                    if (null != activity) {
                        activity.invalidateOptionsMenu();
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, null != e.getMessage() ? e.getMessage() : e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Background sync that looks up the server if none is stored, fetches the user profile and the
     * server settings, and stores what changed. Unless the fragment or its context is already
     * gone, it posts a ProfileRefresher even when every request failed.
     */
    private static class ProfileSyncTask
    implements Runnable {
        private final WeakReference<StatusFragment> fragmentRef;

        ProfileSyncTask(StatusFragment fragment) {
            this.fragmentRef = new WeakReference<StatusFragment>(fragment);
        }

        @Override
        public void run() {
            SyncResult result = new SyncResult();
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Context context = fragment.getContext();
            if (null == context) {
                return;
            }
            device.info.EnrollmentConfig config = PreferenceStore.loadRegistrationParameters(context);
            // No server stored yet: ask the system endpoint for this device's server
            if (TextUtils.isEmpty(config.getServerUrl())) {
                HttpClient systemClient = new HttpClient(System.getProperty("mdm.system.url", "https://mdm.example/system/"));
                String customerId = config.getCustomerId();
                HttpResponse response = systemClient.fetchServerInfo(customerId);
                // Only a 200 response is decoded. The decoded server URL is saved, so later runs
                // skip this lookup.
                if (200 == response.getStatusCode()) {
                    try {
                        config.setServerUrl(new PayloadDecoder(response.getBody()).decode());
                        PreferenceStore.saveRegistrationParameters(context, config);
                    }
                    catch (JSONException ex) {
                        String errorMessage = null != ex.getMessage() ? ex.getMessage() : ex.getClass().getSimpleName();
                        Log.e(StatusFragment.TAG, errorMessage);
                    }
                }
            }
            if (!TextUtils.isEmpty(config.getServerUrl())) {
                String deviceToken;
                HttpClient client = new HttpClient(config.getServerUrl());
                deviceToken = DeviceInfo.getDeviceId(context);
                HttpResponse response = client.fetchUserInfo(deviceToken);
                if (200 == response.getStatusCode()) {
                    CurrentUser user = CurrentUser.parse(response.getBody());
                    CurrentUser knownUser = PreferenceStore.loadUserInfo(context);
                    // Only a profile that differs from the stored one is saved and reported. An
                    // unchanged profile leaves result.profile null.
                    if (!user.equals(knownUser)) {
                        result.profileChanged = true;
                        PreferenceStore.saveUserInfo(context, user);
                        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
                        // The managed profile is renamed only when this app is device or profile
                        // owner.
                        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                            ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                            String profileName = user.getUser();
                            dpm.setProfileName(admin, profileName);
                        }
                        result.profile = user;
                    }
                }
                // Settings are fetched even when the user request failed. The deviceToken variable
                // is reused to hold the response body.
                response = client.fetchServerSettings(config.getCustomerId());
                if (200 == response.getStatusCode()) {
                    deviceToken = response.getBody();
                    if (!TextUtils.isEmpty(deviceToken)) {
                        try {
                            EnrollmentConfig settings = EnrollmentConfig.fromJson(deviceToken);
                            EnrollmentConfig currentSettings = PreferenceStore.loadEnrollmentSettings(context);
                            // A change in allowUserChange alone sets profileChanged, so
                            // ProfileRefresher has to handle a null profile.
                            if (settings.isAllowUserChange() != currentSettings.isAllowUserChange()) {
                                result.profileChanged = true;
                            }
                            // The admin-removable policy is applied again on every parsed fetch,
                            // but menuChanged is set only when the unenroll flag differs from the
                            // stored one.
                            PolicyUtils.setAdminRemovable(context, settings.isEnrollAllowUserUnenroll());
                            if (settings.isEnrollAllowUserUnenroll() != currentSettings.isEnrollAllowUserUnenroll()) {
                                result.menuChanged = true;
                            }
                            // The stored enroll policy overwrites the server's before saving, so
                            // this sync never replaces it.
                            settings.setEnrollPolicy(currentSettings.getEnrollPolicy());
                            PreferenceStore.saveEnrollmentSettings(context, settings, false);
                            result.settings = settings;
                            if (!TextUtils.isEmpty(settings.getCustomerLogoUrl())) {
                                // The logo data goes into the same file LogoLoader reads, then is
                                // read back and decoded for immediate display. Any failure is
                                // logged and leaves logoBitmap null.
                                try (FileOutputStream fos = context.openFileOutput("logotype.img", Context.MODE_PRIVATE);){
                                    Base64Images.writeTo(settings.getCustomerLogoUrl(), fos);
                                    try (FileInputStream fis = context.openFileInput("logotype.img");){
                                        result.logoBitmap = BitmapFactory.decodeStream(fis);
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(StatusFragment.TAG, null != e.getMessage() ? e.getMessage() : e.getClass().getSimpleName());
                                }
                            }
                        }
                        catch (JSONException e) {
                            if (e.getMessage() != null) {
                                Log.e(StatusFragment.TAG, e.getMessage());
                            }
                        }
                    }
                }
            }
            MdmApplication app = (MdmApplication) context.getApplicationContext();
            Handler handler = app.mainHandler;
            handler.post(new ProfileRefresher(fragment, result));
        }
    }
}
