/*
 * Stores the list of optional AppConfig entries in the OptionalConfigurations table and rebuilds
 * them, with their icons decoded when asked. replaceAll empties the table and inserts the new
 * list. getAll reads every row sorted by Name, while getByIdentifier and getByUuid return the
 * first matching row through readConfiguration. Instances come from the shared MdmDatabaseHelper
 * through getInstance, and the stored context is used only to get resources for icon drawables.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public final class OptionalConfigurationStore {
    private final Context context;
    private final MdmDatabaseHelper database;

    OptionalConfigurationStore(Context context, MdmDatabaseHelper database) {
        this.context = context;
        this.database = database;
    }

    private ContentValues toContentValues(AppConfig config) {
        ContentValues values = new ContentValues();
        values.put("UUID", config.uuid);
        values.put("ConfigurationType", Integer.valueOf(config.configType));
        values.put("Identifier", config.identifier);
        values.put("Name", config.name);
        values.put("Description", config.description);
        values.put("Information", config.information);
        values.put("ImageUrl", config.imageUrl);
        values.put("ImageData", config.imageData);
        values.put("PackageUrl", config.packageUrl);
        values.put("Store", Integer.valueOf(config.storeType));
        // category is stored in the Status column and managed in the Installed column, and both
        // are read back from those same columns.
        values.put("Status", Integer.valueOf(config.category));
        values.put("Installed", Boolean.valueOf(config.managed));
        return values;
    }

    /**
     * The constructor is package-private, so code outside app.config2 reaches the store through
     * the helper's getDelegate here.
     */
    public static OptionalConfigurationStore getInstance(Context context) {
        return MdmDatabaseHelper.getInstance(context).getDelegate();
    }

    /**
     * Reads one row into an AppConfig and always decodes ImageData when present, unlike getAll,
     * which does so only when asked.
     */
    private AppConfig readConfiguration(Cursor cursor) {
        AppConfig config = new AppConfig(
                cursor.getString(cursor.getColumnIndex("UUID")),
                cursor.getInt(cursor.getColumnIndex("ConfigurationType")),
                cursor.getString(cursor.getColumnIndex("Identifier")),
                cursor.getString(cursor.getColumnIndex("Name")),
                cursor.getInt(cursor.getColumnIndex("Store")),
                cursor.getString(cursor.getColumnIndex("Description")),
                cursor.getString(cursor.getColumnIndex("Information")),
                cursor.getString(cursor.getColumnIndex("ImageUrl")),
                cursor.getString(cursor.getColumnIndex("PackageUrl")));
        // addedTime takes the row id, not a time column.
        config.addedTime = cursor.getLong(cursor.getColumnIndex("id"));
        // Installed is read as an int, and any value above 0 counts as managed.
        config.managed = cursor.getInt(cursor.getColumnIndex("Installed")) > 0;
        config.category = cursor.getInt(cursor.getColumnIndex("Status"));
        byte[] imageData = cursor.getBlob(cursor.getColumnIndex("ImageData"));
        // A null blob leaves imageData and icon as the constructor set them.
        if (imageData != null) {
            config.imageData = imageData;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            config.icon = new BitmapDrawable(this.context.getResources(), bitmap);
        }
        return config;
    }

    private void deleteAll() {
        this.database.getWritableDatabase().delete("OptionalConfigurations", null, null);
    }

    /**
     * Every row is deleted before inserting, so after the loop the table holds only the given
     * configs, and an empty list leaves it empty.
     */
    public void replaceAll(List<AppConfig> configs) {
        deleteAll();
        for (AppConfig config : configs) {
            this.database.getWritableDatabase().insert("OptionalConfigurations", null, toContentValues(config));
        }
    }

    public List<AppConfig> getAll(boolean loadBitmap) {
        ArrayList<AppConfig> result = new ArrayList<>();
        // Ordered by the Name column, so the list comes back in name order.
        Cursor cursor = this.database.getReadableDatabase().query("OptionalConfigurations", null, null, null, null, null, "Name");
        try {
            // Column indexes are looked up once here rather than on every row; an empty result
            // skips this block and returns an empty list.
            if (cursor.moveToFirst()) {
                int columnId = cursor.getColumnIndex("id");
                int columnDescription = cursor.getColumnIndex("Description");
                int columnInformation = cursor.getColumnIndex("Information");
                int columnIdentifier = cursor.getColumnIndex("Identifier");
                int columnImageUrl = cursor.getColumnIndex("ImageUrl");
                int columnName = cursor.getColumnIndex("Name");
                int columnPackageUrl = cursor.getColumnIndex("PackageUrl");
                int columnStore = cursor.getColumnIndex("Store");
                int columnUuid = cursor.getColumnIndex("UUID");
                int columnImageData = cursor.getColumnIndex("ImageData");
                int columnInstalled = cursor.getColumnIndex("Installed");
                int columnStatus = cursor.getColumnIndex("Status");
                int columnConfigurationType = cursor.getColumnIndex("ConfigurationType");
                while (!cursor.isAfterLast()) {
                    AppConfig config = new AppConfig(
                            cursor.getString(columnUuid),
                            cursor.getInt(columnConfigurationType),
                            cursor.getString(columnIdentifier),
                            cursor.getString(columnName),
                            cursor.getInt(columnStore),
                            cursor.getString(columnDescription),
                            cursor.getString(columnInformation),
                            cursor.getString(columnImageUrl),
                            cursor.getString(columnPackageUrl));
                    config.addedTime = cursor.getLong(columnId);
                    config.managed = cursor.getInt(columnInstalled) > 0;
                    config.category = cursor.getInt(columnStatus);
                    // With loadBitmap false the blob is never read, so imageData and icon stay
                    // unset and no decoding is done.
                    if (loadBitmap) {
                        byte[] imageData = cursor.getBlob(columnImageData);
                        if (imageData != null) {
                            config.imageData = imageData;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            config.icon = new BitmapDrawable(this.context.getResources(), bitmap);
                        }
                    }
                    result.add(config);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
    }

    public AppConfig getByIdentifier(String identifier) {
        // Returns the first row whose Identifier matches, or null.
        Cursor cursor = this.database.getReadableDatabase().query("OptionalConfigurations", null, "Identifier=?", new String[]{identifier}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return readConfiguration(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public AppConfig getByUuid(String uuid) {
        // The same lookup keyed by UUID, returning null when no row matches.
        Cursor cursor = this.database.getReadableDatabase().query("OptionalConfigurations", null, "UUID=?", new String[]{uuid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return readConfiguration(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
