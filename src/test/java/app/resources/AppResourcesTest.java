package app.resources;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.catalogServer;
import static com.welnera.mdm.TestScreens.findRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.ui.ChangeAccountActivity;
import com.welnera.mdm.ui.EmmSetupActivity;
import com.welnera.mdm.ui.InstallationActivity;
import com.welnera.mdm.ui.LegacyEmmSetupActivity;
import com.welnera.mdm.ui.NewAccountActivity;
import com.welnera.mdm.ui.PolicyComplianceActvity;
import com.welnera.mdm.ui.PrivacyPolicyActivity;
import com.welnera.mdm.ui.ProvisioningActivity;
import com.welnera.mdm.ui.ProvisioningModeActivity;
import com.welnera.mdm.ui.ProvisioningSuccessActivity;
import com.welnera.mdm.ui.VpnProfileActivity;
import com.welnera.mdm.ui.alerts.UserTasksActivity;
import com.welnera.mdm.ui.content.ContentActvity;
import com.welnera.mdm.ui.main.StatusActivity;
import com.welnera.mdm.ui.selfservice.SelfServiceActivity;

import app.config2.ContentStore;
import app.content.Content;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.R;
import resources.RawIds;

import stubs.server.ManagementServer;

/**
 * The app's resources as the code reaches them: the ids its id classes name, the layouts it inflates with
 * the app's theme, and the components it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        // A server stand-in with one catalog app, for the screens that load from the server.
        server = catalogServer(app, "[{\"UUID\":\"app-1\",\"ConfigType\":3,"
                + "\"Identifier\":\"com.example.notes\",\"Name\":\"Notes\",\"Store\":1}]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyIdTheCodeNamesIsPinnedToTheResourceOfThatName() throws Exception {
        Object[][] classes = {{StringIds.class, "string"}, {ViewIds.class, "id"}, {LayoutIds.class, "layout"},
                {DrawableIds.class, "drawable"}, {MenuIds.class, "menu"}, {AttrIds.class, "anim"},
                {MipmapIds.class, "plurals"}, {PluralIds.class, "plurals"}, {ArrayIds.class, "array"},
                {RawIds.class, "raw"}};
        Resources res = app.getResources();
        int checked = 0;
        for (Object[] c : classes) {
            for (Field f : ((Class<?>) c[0]).getFields()) {
                // The letter fields (stringA, viewz0, …) are the pools the names take their numbers from.
                if (!Modifier.isStatic(f.getModifiers()) || f.getName().matches("[a-z]+[A-Za-z][0-9]?")
                        && f.getName().startsWith(((Class<?>) c[0]).getSimpleName().replace("Ids", "").toLowerCase())) {
                    continue;
                }
                int id = f.getInt(null);
                String name = f.getName();
                String entry = res.getResourceEntryName(id);
                assertEquals(name, c[1], res.getResourceTypeName(id));
                assertTrue(name + " -> " + entry, entry.equals(name)
                        || entry.equals(name.replaceAll("([A-Z])", "_$1").toLowerCase()));
                checked++;
            }
        }
        assertTrue(checked > 200);
        // The snake_case names of resources.R are the same resources.
        assertEquals(StringIds.cancel, R.string.cancel);
        assertEquals(DrawableIds.notificationIcon, DrawableIds.notification_icon);
    }

    @Test
    public void layoutsInflateInTheScreensThatUseThemWithTheAppTheme() throws Exception {
        // First the screens of the enrolled device, before provisioning screens mark enrollment in progress.
        // The catalog row (under its header) opens the app's details.
        SelfServiceActivity selfService = open(SelfServiceActivity.class, null);
        expect(selfService, ViewIds.content, View.class, ViewIds.appBar, AppBarLayout.class, ViewIds.toolbar,
                Toolbar.class, ViewIds.fragment_container, FrameLayout.class, ViewIds.swipe_refresh,
                SwipeRefreshLayout.class, ViewIds.recycler_view, RecyclerView.class, ViewIds.progress_bar, ProgressBar.class);
        RecyclerView catalog = selfService.findViewById(ViewIds.recycler_view);
        await(() -> findRow(catalog, "Notes") != null);
        assertTrue(catalog.findViewHolderForAdapterPosition(0).itemView instanceof TextView);
        View row = expect(catalog.findViewHolderForAdapterPosition(1).itemView, ViewIds.textViewAppName, TextView.class,
                ViewIds.textViewAppStatus, TextView.class, ViewIds.imageViewAppItemIcon, ImageView.class,
                ViewIds.imageViewAppAction, ImageView.class, ViewIds.progressBarAppProcessing, ProgressBar.class);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = expect(selfService.getSupportFragmentManager().findFragmentByTag("AppDetailsFragment2").requireView(),
                ViewIds.imageViewAppIcon, ImageView.class, ViewIds.imageViewWarning, ImageView.class,
                ViewIds.textViewAppTitle, TextView.class, ViewIds.textViewAppSubtitle, TextView.class,
                ViewIds.textViewAppDescription, TextView.class, ViewIds.textViewAppActionStatus, TextView.class,
                ViewIds.buttonAppAction, Button.class, ViewIds.progressBarAppAction, ProgressBar.class);
        ProgressBar bar = details.findViewById(ViewIds.progressBarAppAction);
        assertFalse(bar.isIndeterminate());
        assertEquals(100, bar.getMax());

        expect(open(StatusActivity.class, null), ViewIds.statusList, RecyclerView.class);
        // The inactive device admin is a pending action of the tasks' dashboard.
        UserTasksActivity tasks = open(UserTasksActivity.class, null);
        View dashboard = tasks.getSupportFragmentManager().findFragmentByTag("DashboardFragment").requireView();
        assertTrue(dashboard instanceof RecyclerView);
        await(() -> findRow((RecyclerView) dashboard, tasks.getString(StringIds.adminInactiveTitle)) != null);
        expect(findRow((RecyclerView) dashboard, tasks.getString(StringIds.adminInactiveTitle)), ViewIds.icon,
                ImageView.class, ViewIds.title, TextView.class, ViewIds.subtitle, TextView.class);
        // No task here is a header row (type 6): its layout is inflated as ItemAdapter does, in this screen.
        assertTrue(LayoutInflater.from(tasks).inflate(LayoutIds.dashboardHeader, (RecyclerView) dashboard, false) instanceof TextView);

        Content content = new Content();
        content.name = "Handbook";
        content.filename = "handbook.pdf";
        content.mimeType = "application/pdf";
        new ContentStore(app).replaceAll(Collections.singletonList(content));
        ContentActvity contents = open(ContentActvity.class, null);
        RecyclerView documents = contents.findViewById(R.id.contentList);
        await(() -> findRow(documents, "Handbook") != null);
        findRow(documents, "Handbook").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(contents.getSupportFragmentManager().findFragmentByTag("DocumentFragment").requireView());

        ChangeAccountActivity change = open(ChangeAccountActivity.class, null);
        View form = expect(change, ViewIds.changeAccountRoot, View.class, ViewIds.toolbar, Toolbar.class,
                ViewIds.fragmentContainer, FrameLayout.class, ViewIds.settingsProgress, View.class,
                ViewIds.accountForm, View.class, ViewIds.accountChangeProgress, View.class,
                ViewIds.accountSubmitButton, Button.class, ViewIds.usernameInputLayout, TextInputLayout.class,
                ViewIds.passwordInputLayout, TextInputLayout.class, ViewIds.emailInputLayout, TextInputLayout.class,
                ViewIds.accountDescriptionText, TextView.class);
        assertNotNull(((TextInputLayout) form.findViewById(ViewIds.emailInputLayout)).getEditText());
        // Without provisioning extras the compliance screen asks for an e-mail address.
        View email = expect(open(PolicyComplianceActvity.class, null), R.id.policy_compliance_main, View.class,
                R.id.policy_compliance_container, FrameLayout.class, ViewIds.emailSubmitButton, Button.class,
                ViewIds.emailProgressBar, ProgressBar.class, ViewIds.emailEntryInputLayout, TextInputLayout.class,
                ViewIds.versionText, TextView.class);
        assertNotNull(((TextInputLayout) email.findViewById(ViewIds.emailEntryInputLayout)).getEditText());
        expect(open(ProvisioningActivity.class, null), R.id.provisioning_main, View.class,
                R.id.provisioning_container, FrameLayout.class);
        expect(open(ProvisioningModeActivity.class, null), R.id.provisioning_mode_main, View.class,
                R.id.provisioning_mode_container, FrameLayout.class);
        assertNotNull(open(ProvisioningSuccessActivity.class, null).findViewById(android.R.id.content));
        expect(open(PrivacyPolicyActivity.class, null), R.id.privacy_policy_web_view, WebView.class);
        expect(open(VpnProfileActivity.class, null), ViewIds.toolbar, Toolbar.class, ViewIds.passwordInput,
                EditText.class, ViewIds.cancelButton, Button.class, ViewIds.okButton, Button.class,
                ViewIds.usernameText, TextView.class, ViewIds.serverNameText, TextView.class);
        expect(open(NewAccountActivity.class, null), R.id.new_account_main, View.class, R.id.new_account_toolbar,
                Toolbar.class, R.id.layout_incoming, LinearLayout.class, R.id.layout_outgoing, LinearLayout.class,
                R.id.text_incoming_username, TextView.class, R.id.text_mail_address, TextView.class,
                R.id.text_incoming_title, TextView.class, R.id.text_outgoing_username, TextView.class,
                R.id.edit_incoming_password, EditText.class, R.id.edit_outgoing_password, EditText.class,
                R.id.button_create, Button.class, R.id.button_cancel, Button.class,
                R.id.layout_incoming_password, TextInputLayout.class);
        Intent install = new Intent(app, InstallationActivity.class).putExtra("packageName", "com.example.notes");
        expect(open(InstallationActivity.class, install), R.id.main, View.class, R.id.logo_image, ImageView.class,
                R.id.image_view, View.class, R.id.progress_view, LinearProgressIndicator.class,
                R.id.InfoDialogTitle, TextView.class, R.id.InfoDialogAppName, TextView.class,
                R.id.InfoDialogAppCompany, TextView.class, R.id.InfoDialogAppDescription, TextView.class,
                R.id.InfoDialogAppversion, TextView.class, R.id.InfoDialogAppNotSetup, TextView.class,
                R.id.settingsButton, Button.class, R.id.actionButton, Button.class);
        expect(open(LegacyEmmSetupActivity.class, null), ViewIds.rootView, View.class, ViewIds.statusText, TextView.class);

        // Setup as the device owner.
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        expect(open(EmmSetupActivity.class, null), ViewIds.emmSetupRoot, View.class, ViewIds.statusText, TextView.class);

        MenuBuilder status = new MenuBuilder(tasks);
        new SupportMenuInflater(tasks).inflate(MenuIds.statusMenu, status);
        assertNotNull(status.findItem(ViewIds.actionUnenroll));
        assertNotNull(status.findItem(ViewIds.actionSyncNow));
        assertNotNull(status.findItem(ViewIds.actionPrivacyPolicy));
        MenuBuilder search = new MenuBuilder(selfService);
        new SupportMenuInflater(selfService).inflate(MenuIds.self_service, search);
        assertTrue(search.findItem(ViewIds.action_search).getActionView() instanceof SearchView);
    }

    @Test
    public void stringsTakeTheArgumentsTheirCallersPass() {
        String message = Html.fromHtml(app.getString(StringIds.locationTrackingMessage, "Acme"),
                Html.FROM_HTML_MODE_LEGACY).toString();
        assertTrue(message, message.startsWith("Acme "));
        // NotificationHelper also reads this plural without a count.
        assertFalse(app.getResources().getQuantityString(PluralIds.uninstall_notification_title, 1).contains("%"));
        assertTrue(app.getResources().getQuantityString(MipmapIds.pendingActions, 3, 3).startsWith("3 "));
        assertTrue(app.getString(StringIds.workEnvironmentProgress, "42").endsWith("42%"));
        assertTrue(app.getResources().getStringArray(ArrayIds.exemptPackages).length > 0);
    }

    @Test
    public void manifestDeclaresEveryComponentTheCodeStarts() throws Exception {
        PackageManager pm = app.getPackageManager();
        String p = "com.welnera.mdm.";
        for (String a : new String[] {"ui.LauncherActivity", "ui.ProvisioningActivity", "ui.EmmSetupActivity",
                "ui.LegacyEmmSetupActivity", "ui.main.StatusActivity", "ui.alerts.UserTasksActivity",
                "ui.messages.MessagesActivity", "ui.content.ContentActvity", "ui.selfservice.SelfServiceActivity",
                "ui.ChangeAccountActivity", "ui.PrivacyPolicyActivity", "ui.NewAccountActivity",
                "ui.InstallationActivity", "ui.VpnProfileActivity", "ui.SetPasswordActivity",
                "ui.LocationPromptActivity"}) {
            assertNotNull(a, pm.getActivityInfo(new ComponentName(app, p + a), 0));
        }
        for (String s : new String[] {"services.LockTaskListenerService", "services.LostModeService",
                "services.PlayServicesService", "services.ServerCommandService", "services.UnenrollmentService",
                "services.ComplianceService", "services.LocationService", "services.WorkEnqueuerService"}) {
            assertNotNull(s, pm.getServiceInfo(new ComponentName(app, p + s), 0));
        }
        assertTrue(pm.getServiceInfo(new ComponentName(app,
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"), 0).exported);
        for (String r : new String[] {"receivers.AlarmReceiver", "receivers.DirectBootAlarmReceiver",
                "receivers.PackageInstallerReceiver", "receivers.ShortcutAddedReceiver", "lib.PolicyAdminReceiver"}) {
            assertNotNull(r, pm.getReceiverInfo(new ComponentName(app, p + r), 0));
        }
        // Actions the platform and other apps send.
        assertEquals(p + "ui.LauncherActivity", resolveActivity(pm,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertEquals(p + "ui.ProvisioningModeActivity", resolveActivity(pm,
                new Intent("android.app.action.GET_PROVISIONING_MODE")));
        assertEquals(p + "ui.PolicyComplianceActvity", resolveActivity(pm,
                new Intent("android.app.action.ADMIN_POLICY_COMPLIANCE")));
        assertEquals(p + "ui.ProvisioningSuccessActivity", resolveActivity(pm,
                new Intent("android.app.action.PROVISIONING_SUCCESSFUL")));
        for (String[] r : new String[][] {{Intent.ACTION_BOOT_COMPLETED, "SystemReceiver"},
                {Intent.ACTION_MY_PACKAGE_REPLACED, "SystemReceiver"},
                {Intent.ACTION_LOCKED_BOOT_COMPLETED, "DirectBootReceiver"},
                {"android.intent.action.DOWNLOAD_COMPLETE", "DownloadReceiver"},
                {"com.samsung.android.knox.intent.action.LICENSE_STATUS", "LicenseStatusReceiver"},
                {"com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT", "SamsungKnoxReceiver"},
                {"com.sec.enterprise.knox.intent.action.LAUNCH_APP", "KnoxUmcReceiver"}}) {
            Intent intent = new Intent(r[0]).setPackage(app.getPackageName());
            assertTrue(r[0], pm.queryBroadcastReceivers(intent, 0).stream()
                    .anyMatch(info -> info.activityInfo.name.equals(p + "receivers." + r[1])));
        }
        // WorkManager is set up by MdmApplication (Configuration.Provider), not by androidx.startup.
        ProviderInfo startup = pm.getProviderInfo(new ComponentName(app, "androidx.startup.InitializationProvider"),
                PackageManager.GET_META_DATA);
        assertFalse(startup.metaData.containsKey("androidx.work.WorkManagerInitializer"));
        // InstallationActivity and DocumentFragment share their files through the FileProvider.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.apk");
        assertNotNull(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk));
        File doc = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "a.pdf");
        assertNotNull(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", doc));
    }

    private static String resolveActivity(PackageManager pm, Intent intent) {
        ActivityInfo info = pm.resolveActivity(intent, 0).activityInfo;
        return info.name;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View expect(Activity activity, Object... idsAndTypes) {
        return expect(activity.getWindow().getDecorView(), idsAndTypes);
    }

    /** Checks each (id, type) pair under the root; returns the root. */
    private static View expect(View root, Object... idsAndTypes) {
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            View view = root.findViewById((Integer) idsAndTypes[i]);
            String name = root.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
            assertNotNull(name, view);
            assertTrue(name + " is " + view.getClass(), ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
        }
        return root;
    }
}
