/*
 * Opens one stored content item, given by its database id, in another app on the device. Work runs
 * on the application executor. It reads the item from ContentStore and asks the server for current
 * info using a Base64 credential built from the user id and the device id. It downloads the file
 * into the app's documents folder when the file is missing or the checksum differs. Then it grants
 * read access to every app that can view the file and launches the view intent. Any failure is
 * posted to the main thread and shown in a dialog that closes the fragment.
 */
package app.content;

import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.PreferenceStore;
import app.config2.ContentStore;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.resources.LayoutIds;
import app.resources.StringIds;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.welnera.mdm.application.MdmApplication;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DocumentFragment extends Fragment {

    /**
     * Set from the arguments in onCreate; stays 0 when no arguments were given.
     */
    private long databaseId;

    private final ActivityResultLauncher<Intent> viewLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The fragment leaves the back stack as soon as the viewer returns,
                        // whatever the result code.
                        requireActivity().getSupportFragmentManager().popBackStack();
                    });

    private Uri getFileUri(File file) {
        return FileProvider.getUriForFile(
                requireContext(), "com.welnera.mdm.fileprovider", file);
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Comparing canonical paths resolves ".." and links. A name like "../x" under /data/docs
        // resolves to /data/x and fails. Adding the separator stops /data/docs2/a from passing as
        // inside /data/docs.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private Intent createViewIntent(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(file), mimeType);
        // The read grant travels with the intent to the activity that handles it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static DocumentFragment newInstance(long id) {
        DocumentFragment fragment = new DocumentFragment();
        Bundle args = new Bundle();
        // The id is passed through arguments so it survives the fragment being recreated.
        args.putLong("databaseId", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            databaseId = getArguments().getLong("databaseId");
        }
    }

    private void showError(String error) {
        // A null message falls back to the generic error text.
        if (error == null) error = requireContext().getString(StringIds.errorGeneric);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
        dialog.setMessage(error);
        dialog.setPositiveButton("OK", (d, which) -> {
            // Pressing OK closes the fragment, so a failed open never leaves an empty screen.
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        dialog.show();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentDocument, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MdmApplication app = (MdmApplication) requireContext().getApplicationContext();
        // Disk and network work run off the main thread; UI work is posted back through
        // mainHandler.
        app.executorService.execute(() -> {
            ContentStore contentStore = new ContentStore(app);
            Content content = contentStore.getById(databaseId);
            // If no item has this id, nothing happens and no error is shown.
            if (content != null) {
                try {
                    File dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    if (dir == null) {
                        throw new Exception(requireContext().getString(StringIds.errorGeneric));
                    }

                    HttpClient httpClient =
                            new HttpClient(CommonUtils.getRegistrationUrl(requireContext()));
                    // The credential is the bytes of "userId:deviceId" in UTF-8, Base64-encoded;
                    // the same value authorizes both the info request and the download.
                    String authorization =
                            Base64.encodeToString(
                                    (PreferenceStore.loadUserInfo(requireContext()).getUserId() + ":" + DeviceInfo.getDeviceId(requireContext()))
                                            .getBytes(StandardCharsets.UTF_8),
                                    Base64.DEFAULT);

                    HttpResponse response = httpClient.getContentInfo(authorization, content.contentId);

                    // Only 200 continues; 401 gets its own message and every other status gets the
                    // generic one.
                    if (response.getStatusCode() == 200) {
                        Content infoContent = Content.fromJson(new JSONObject(response.getBody()));
                        File file = new File(dir, content.filename);
                        // Checked before any write, so a file name from the server cannot place
                        // the file outside the documents folder.
                        if (!isInsideDirectory(dir, file)) {
                            throw new Exception(requireContext().getString(StringIds.errorGeneric));
                        }
                        // Downloads when the file is missing or when the server's checksum differs
                        // from the stored one; otherwise the existing file is reused.
                        if (!file.exists() || !infoContent.checksum.equals(content.checksum)) {
                            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                String registrationUrl = CommonUtils.getRegistrationUrl(requireContext());
                                // A slash is added to the base only when it is missing, so bases
                                // with and without a trailing slash build the same request path.
                                Base64Images.download(
                                        (registrationUrl.endsWith("/") ? registrationUrl : registrationUrl + "/")
                                                + "api/contents/?id="
                                                + content.contentId
                                                + "&command=download",
                                        authorization,
                                        outputStream);
                            }
                        }

                        // Checked again after the download step, since the file must exist on disk
                        // before it can be offered to a viewer.
                        if (file.exists()) {
                            Intent intent = createViewIntent(file, content.mimeType);
                            List<ResolveInfo> resInfoList =
                                    requireContext()
                                            .getPackageManager()
                                            .queryIntentActivities(intent, 0);
                            List<String> packageNames = new ArrayList<>();

                            // Several activities can come from one package, so package names are
                            // collected without duplicates before granting.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                if (!packageNames.contains(packageName)) {
                                    packageNames.add(packageName);
                                }
                            }

                            // No app can handle this MIME type, so the user is told instead of
                            // launching an intent nobody can receive.
                            if (packageNames.isEmpty()) {
                                throw new Exception(getString(StringIds.errorNoViewerApp));
                            }

                            // Grants read access to every app that could take the intent, because
                            // any of them may end up opening the file.
                            for (String pkg : packageNames) {
                                requireContext()
                                        .grantUriPermission(
                                                pkg,
                                                getFileUri(file),
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            viewLauncher.launch(intent);
                        } else {
                            throw new Exception(requireContext().getString(StringIds.errorGeneric));
                        }
                    } else if (response.getStatusCode() == 401) {
                        throw new Exception(requireContext().getString(StringIds.errorUnauthorized));
                    } else {
                        throw new Exception(requireContext().getString(StringIds.errorGeneric));
                    }
                } catch (Exception e) {
                    // The message is copied before posting, and showError runs on the main thread
                    // because dialogs must be built there.
                    String message = e.getMessage();
                    app.mainHandler.post(() -> showError(message));
                }
            }
        });
    }
}
