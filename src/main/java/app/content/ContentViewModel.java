/*
 * Loads the list of content items from the server on a background executor and caches it in two
 * places: the item list goes through ContentStore, and each item's icon goes into the ContentIcons
 * table. The constructor starts one server fetch. Each getContents call also reloads the stored
 * list, so observers see stored data even when the server is unreachable. After a successful
 * fetch, files in the documents folder that no longer match a content item are deleted. The icons
 * list is shared between worker threads and callers through synchronized accessors.
 */
package app.content;

import app.common.Base64Images;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.config2.ContentStore;
import app.config2.MdmDatabaseHelper;
import app.network.HttpClient;
import app.network.HttpResponse;
import device.info.AppIconInfo;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welnera.mdm.application.MdmApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContentViewModel extends AndroidViewModel {

    private final String TAG = "ContentViewModel";
    /**
     * Replaced as a whole by setIcons rather than changed in place, so the lock in the accessors
     * is all that guards it across executor threads.
     */
    private List<AppIconInfo> icons = new ArrayList<>();
    private final MutableLiveData<List<Content>> contents;

    public synchronized void setIcons(List<AppIconInfo> apps) {
        icons = apps;
    }

    /**
     * Returns a copy so a caller can change or iterate its list without touching the shared one.
     */
    public synchronized List<AppIconInfo> getIcons() {
        return new ArrayList<>(icons);
    }

    public ContentViewModel(Application application) {
        super(application);
        contents = new MutableLiveData<>();
        // Starts the network fetch as soon as the model exists; its result arrives later through
        // postValue on the contents LiveData.
        fetchContents();
    }

    public LiveData<List<Content>> getContents() {
        // Every call queues a reload from ContentStore, so the same LiveData gets the stored list
        // again even if no fetch has succeeded.
        refreshContents();
        return contents;
    }

    private boolean containsUrl(List<AppIconInfo> apps, String url) {
        for (AppIconInfo app : apps) {
            // The label holds the icon string itself, so a match means that exact icon is already
            // decoded and cached.
            if (url.equals(app.label)) return true;
        }
        return false;
    }

    private boolean hasDocument(List<Content> contents, String filename) {
        for (Content content : contents) {
            if (filename.equals(content.filename)) return true;
        }
        return false;
    }

    private Bitmap loadScaledBitmap(String url) {
        if (url == null) return null;
        Bitmap b = Base64Images.decode(url);
        if (b == null) return null;
        // The bitmap is scaled to a square of the launcher icon size; for a size of 144, a 512x300
        // image becomes 144x144 with no filtering.
        int size = CommonUtils.getLauncherIconSize(getApplication());
        return Bitmap.createScaledBitmap(b, size, size, false);
    }

    public void fetchContents() {
        MdmApplication app = (MdmApplication) getApplication();
        app.executorService.execute(() -> {
            Application application = getApplication();
            ContentStore contentStore = new ContentStore(application);
            HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(application));
            HttpResponse response = httpClient.getContents(DeviceInfo.getDeviceId(application));
            // Only a 200 reply with a non-empty body changes anything; any other reply leaves the
            // stored contents and icons as they were.
            if (response.getStatusCode() == 200 && !TextUtils.isEmpty(response.getBody())) {
                try {
                    // Cached icons are loaded first so icons already in the database are not
                    // decoded and inserted a second time.
                    List<AppIconInfo> icons = loadCachedIcons();

                    List<Content> allContents = new ArrayList<>();
                    JSONArray contentsArray = new JSONArray(response.getBody());

                    for (int i = 0; i < contentsArray.length(); i++) {
                        Content content = Content.fromJson(contentsArray.getJSONObject(i));
                        allContents.add(content);

                        if (content.icon != null && !containsUrl(icons, content.icon)) {
                            Bitmap bitmap = loadScaledBitmap(content.icon);
                            if (bitmap != null) {
                                AppIconInfo appIcon = new AppIconInfo();
                                appIcon.label = content.icon;
                                appIcon.icon = new BitmapDrawable(getApplication().getResources(), bitmap);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value of 100 has no effect; the
                                // bytes are what saveIcon stores.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                appIcon.iconBytes = stream.toByteArray();
                                icons.add(appIcon);
                                saveIcon(appIcon);
                            }
                        }
                    }

                    setIcons(icons);
                    // The store is replaced before posting, and the posted list is read back from
                    // the store rather than taken from allContents.
                    contentStore.replaceAll(allContents);
                    contents.postValue(contentStore.getAll());
                    // Runs last, on the new list. If the server returns an empty array, every file
                    // in the documents folder is removed.
                    deleteStaleDocuments(allContents);
                } catch (Exception e) {
                    // Falls back to the exception's class name because getMessage can be null.
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            }
        });
    }

    private void deleteStaleDocuments(List<Content> contents) {
        File dir = getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir returns null when external storage is not available, so cleanup is
        // skipped.
        if (dir == null) return;

        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            // Matches by exact file name: with a.pdf and b.pdf on disk and only a.pdf listed,
            // b.pdf is deleted.
            if (!hasDocument(contents, file.getName())) {
                if (!file.delete()) {
                    Log.e(TAG, "Failed to delete document: " + file.getName());
                }
            }
        }
    }

    private void saveIcon(AppIconInfo icon) {
        SQLiteDatabase db = MdmDatabaseHelper.getInstance(getApplication()).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Url", icon.label);
        values.put("Data", icon.iconBytes);

        // Plain insert with no replace; duplicates are avoided only by the containsUrl check in
        // fetchContents.
        db.insert("ContentIcons", null, values);
    }

    private void refreshContents() {
        MdmApplication app = (MdmApplication) getApplication();
        app.executorService.execute(() -> {
            ContentStore contentStore = new ContentStore(getApplication());
            // Icons are reread from the database on each refresh, so icons saved by an earlier
            // fetch reach getIcons.
            setIcons(loadCachedIcons());
            List<Content> allContents = contentStore.getAll();
            contents.postValue(allContents);
        });
    }

    private List<AppIconInfo> loadCachedIcons() {
        List<AppIconInfo> icons = new ArrayList<>();
        SQLiteDatabase db = MdmDatabaseHelper.getInstance(getApplication()).getReadableDatabase();

        try (Cursor cursor =
                db.query(
                        "ContentIcons",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null)) {
            // An empty table skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                int packageNameIndex = cursor.getColumnIndex("Url");
                int iconDataIndex = cursor.getColumnIndex("Data");

                while (!cursor.isAfterLast()) {
                    AppIconInfo icon = new AppIconInfo();
                    icon.label = cursor.getString(packageNameIndex);
                    byte[] iconData = cursor.getBlob(iconDataIndex);
                    // Rows with no data keep a null drawable but are still added, so their label
                    // still counts as cached.
                    if (iconData != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                        icon.icon = new BitmapDrawable(getApplication().getResources(), bitmap);
                    }
                    icons.add(icon);
                    cursor.moveToNext();
                }
            }
        }
        return icons;
    }
}
