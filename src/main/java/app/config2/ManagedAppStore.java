/*
 * Stores managed-app records in the ManagedApps table of the shared MdmDatabaseHelper database and
 * converts them to and from AppManifest objects. readApp and toValues are the two halves of one
 * column-to-property mapping, and every full-row query goes through readApp, so a column added to
 * one must be added to the other. The auto-assigned id column is read into the fileSize property
 * and is never written by toValues, and update uses getFileSize as the row key. deleteUndeployed
 * is the only method that works on a second table, UndeployedApps.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManagedAppStore {

    private final MdmDatabaseHelper database;

    public ManagedAppStore(Context context) {
        // The application context is passed so that the shared helper does not keep the caller's
        // own context alive.
        this.database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Builds an AppManifest from the cursor's current row, so the cursor must already be on a row.
     * Columns do not pair with properties by name (for example, DownloadId fills createdTime and
     * InstallationId fills retryCount), so toValues must use exactly the same pairs.
     */
    private AppManifest readApp(Cursor c) {
        AppManifest app = new AppManifest();

        app.setFileSize(c.getLong(c.getColumnIndex("id")));

        app.setChecksum(c.getString(c.getColumnIndex("AppId")));
        app.setSignature(c.getBlob(c.getColumnIndex("AppIcon")));

        app.setName(c.getString(c.getColumnIndex("AppName")));
        app.setInstallStatus(c.getInt(c.getColumnIndex("AppSource")));
        app.setCompany(c.getString(c.getColumnIndex("Company")));

        app.setDescription(c.getString(c.getColumnIndex("Description")));
        app.setImageUrl(c.getString(c.getColumnIndex("ImageUrl")));

        app.setId(c.getString(c.getColumnIndex("PackageName")));
        app.setPackageUrl(c.getString(c.getColumnIndex("PackageUrl")));

        app.setVersion(c.getString(c.getColumnIndex("Version")));
        app.setVersionCode(c.getLong(c.getColumnIndex("VersionCode")));

        app.setState(c.getInt(c.getColumnIndex("Status")));
        app.setErrorCode(c.getInt(c.getColumnIndex("ErrorCode")));
        // toValues writes booleans that are read back here as true for any positive stored
        // integer.
        app.setMandatory(c.getInt(c.getColumnIndex("Installed")) > 0);

        app.setRetryCount(c.getInt(c.getColumnIndex("InstallationId")));
        app.setCreatedTime(c.getLong(c.getColumnIndex("DownloadId")));

        app.setEnabled(c.getInt(c.getColumnIndex("Optional")) > 0);
        app.setAutoUpdateMode(c.getInt(c.getColumnIndex("AutoUpdateMode")));

        app.setInstalledTime(c.getLong(c.getColumnIndex("CreatedTime")));
        app.setLastUpdated(c.getLong(c.getColumnIndex("ChangedTime")));

        return app;
    }

    /**
     * Leaves out the id column, so insert gets an id assigned by the database and update never
     * changes a row's id.
     */
    private ContentValues toValues(AppManifest app) {
        ContentValues values = new ContentValues();

        values.put("AppId", app.getChecksum());
        values.put("AppIcon", app.getSignature());

        values.put("AppName", app.getName());
        values.put("AppSource", app.getInstallStatus());
        values.put("Company", app.getCompany());

        values.put("Description", app.getDescription());
        values.put("ImageUrl", app.getImageUrl());

        values.put("PackageName", app.getId());
        values.put("PackageUrl", app.getPackageUrl());

        values.put("Version", app.getVersion());
        values.put("VersionCode", app.getVersionCode());

        values.put("Status", app.getState());
        values.put("ErrorCode", app.getErrorCode());
        values.put("Installed", app.isMandatory());

        values.put("InstallationId", app.getRetryCount());
        values.put("DownloadId", app.getCreatedTime());

        values.put("Optional", app.isEnabled());
        values.put("AutoUpdateMode", app.getAutoUpdateMode());

        values.put("CreatedTime", app.getInstalledTime());
        values.put("ChangedTime", app.getLastUpdated());

        return values;
    }

    public void insert(AppManifest app) {
        SQLiteDatabase db = database.getWritableDatabase();

        // One clock reading feeds both fields, so a new row has equal installed and last-updated
        // times.
        long time = Calendar.getInstance().getTimeInMillis();
        app.setInstalledTime(time);
        app.setLastUpdated(time);

        db.insert("ManagedApps", null, toValues(app));
    }

    public ArrayList<AppManifest> getAll() {
        SQLiteDatabase db = database.getReadableDatabase();
        ArrayList<AppManifest> ret = new ArrayList<>();
        try (Cursor c = db.query("ManagedApps", null, null, null, null, null, null)) {
            // On an empty result the cursor is already past the end after moveToFirst, so the loop
            // is skipped and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ret.add(readApp(c));
                c.moveToNext();
            }
        }

        return ret;
    }

    public List<AppManifest> getSummaries() {

        SQLiteDatabase db = database.getReadableDatabase();
        List<AppManifest> result = new ArrayList<>();

        try (Cursor c = db.query("ManagedApps", null, null, null, null, null, null)) {

            c.moveToFirst();

            // Column indexes are looked up once, before the loop. Only these four properties are
            // filled and all others keep AppManifest's defaults.
            int idIndex = c.getColumnIndex("id");
            int packageIndex = c.getColumnIndex("PackageName");
            int statusIndex = c.getColumnIndex("Status");
            int mandatoryIndex = c.getColumnIndex("Installed");

            while (!c.isAfterLast()) {
                AppManifest app = new AppManifest();

                app.setFileSize(c.getLong(idIndex));
                app.setId(c.getString(packageIndex));
                app.setState(c.getInt(statusIndex));
                app.setMandatory(c.getInt(mandatoryIndex) > 0);

                result.add(app);
                c.moveToNext();
            }
        }

        return result;
    }


    public List<AppManifest> getPending() {
        // Matches rows whose Status equals any one of the codes 2, 1, 6 or 7, by passing the
        // selection to queryList.
        return queryList(
                "Status" + "=? OR " +
                        "Status" + "=? OR " +
                        "Status" + "=? OR " +
                        "Status" + "=?",
                new String[] {
                        String.valueOf(2),
                        String.valueOf(1),
                        String.valueOf(6),
                        String.valueOf(7)
                });
    }

    public AppManifest getByPackageName(String packageName) {
        return queryFirst("PackageName=?", new String[]{packageName});
    }

    public AppManifest queryFirst(String selection, String[] args) {

        SQLiteDatabase db = database.getReadableDatabase();

        try (Cursor c = db.query("ManagedApps", null, selection, args, null, null, null)) {
            // With no orderBy, the first match is whichever row SQLite returns first.
            // Try-with-resources also closes the cursor on this early return.
            if (c.moveToFirst())
                return readApp(c);
        }

        return null;
    }

    public AppManifest getByDownloadId(long id) {
        // Matches the column that toValues fills from getCreatedTime.
        return queryFirst("DownloadId=?", new String[]{String.valueOf(id)});
    }

    public AppManifest getByInstallationId(int id) {
        // Matches the column that toValues fills from getRetryCount.
        return queryFirst("InstallationId=?", new String[]{String.valueOf(id)});
    }

    public List<AppManifest> queryList(String selection, String[] args) {

        SQLiteDatabase db = database.getReadableDatabase();

        List<AppManifest> list = new ArrayList<>();
        try (Cursor c = db.query("ManagedApps", null, selection, args, null, null, null)) {

            c.moveToFirst();
            while (!c.isAfterLast()) {
                list.add(readApp(c));

                c.moveToNext();
            }
        }

        return list;
    }

    public void deleteByPackageName(String id) {
        // String.valueOf turns a null id into the text "null", so the delete still runs and
        // removes only a row with that literal package name.
        database.getWritableDatabase().delete("ManagedApps", "PackageName=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes from UndeployedApps, not ManagedApps. The id is bound unchanged, so unlike
     * deleteByPackageName it must not be null.
     */
    public void deleteUndeployed(String id) {
        database.getWritableDatabase().delete("UndeployedApps", "PackageName=?",
                new String[]{id});
    }

    /**
     * lastUpdated is stamped before toValues runs, so the new time is written. Every mapped column
     * is overwritten, so app should hold a full row from a readApp-based query rather than a
     * getSummaries result.
     */
    public void update(AppManifest app) {
        app.setLastUpdated(Calendar.getInstance().getTimeInMillis());

        database.getWritableDatabase().update("ManagedApps", toValues(app),
                "id=?", new String[]{String.valueOf(app.getFileSize())});
    }
}
