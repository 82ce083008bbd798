/*
 * Maps device-management configuration objects to and from rows of SQLite tables, all reached
 * through one shared database helper. Each kind of configuration has its own table. Read methods
 * run a query, walk the Cursor with moveToFirst, isAfterLast and moveToNext, copy columns into a
 * fresh object through its setters, and close the cursor. Write methods fill a ContentValues with
 * the same column names, then insert, update or delete. Several tables hold a single
 * configuration, kept that way by deleting all rows before inserting or by updating every row. The
 * helpers readShortcut, readApn, readVpn, apnValues and vpnValues keep the column mapping in one
 * place for tables written and read from several methods.
 */
package app.config2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.MdmConfig;

/**
 * Helper class for the database.
 */
public class ConfigurationStore {
  /**
   * Shared database helper, obtained once in the constructor. Every method asks it for a readable
   * or writable database on each call instead of keeping a connection open.
   */
  private final MdmDatabaseHelper helper;

  public ConfigurationStore (Context context) {
    // The application context is passed so the shared helper keeps no reference to a short-lived
    // component such as an activity.
    helper = MdmDatabaseHelper.getInstance(context.getApplicationContext());
  }

  /**
   * Copies the current row of a ShortcutConfigurations cursor into a new WebClipConfig; the cursor
   * must already sit on a row and is neither moved nor closed here. The column-to-setter pairs
   * must stay in step with insertShortcut and updateShortcut: id goes to setTimestamp, Status to
   * setOrder, DisplayName to setUrl, Uri to setUrl2, ShortcutType to setSubtitle, ChangedTime to
   * setSize and CreatedTime to setUpdateTime.
   */
  private WebClipConfig readShortcut (Cursor cursor, final boolean readIcon) {
    WebClipConfig info = new WebClipConfig();

    info.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
    info.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
    info.setOrder(cursor.getInt(cursor.getColumnIndex("Status")));
    info.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
    info.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
    info.setName(cursor.getString(cursor.getColumnIndex("Name")));
    info.setUrl2(cursor.getString(cursor.getColumnIndex("Uri")));
    // The Icon column is read only on request, so list reads with readIcon false leave the icon
    // unset; both single-row lookups, by UUID and by id, pass true.
    if (readIcon) {
      info.setIcon(cursor.getString(cursor.getColumnIndex("Icon")));
    }
    info.setSubtitle(cursor.getString(cursor.getColumnIndex("ShortcutType")));
    // Optional is written from a boolean, so any positive stored integer reads back as true and 0
    // as false.
    info.setOptional(cursor.getInt(cursor.getColumnIndex("Optional")) > 0);
    info.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
    info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
    return info;
  }

  /**
   * Builds an ApnProfile from the current row of an ApnConfigurations cursor without moving or
   * closing it. The row id goes into setCreationTime, which updateApn later uses as its id=? key,
   * so a profile must come from here, or carry the id returned by insertApn, to be updated. ApnId
   * goes to setLastUpdate and Current to setActive.
   */
  private ApnProfile readApn (Cursor cursor) {
    ApnProfile apn = new ApnProfile();
    apn.setCreationTime(cursor.getLong(cursor.getColumnIndex("id")));
    apn.setApn(cursor.getString(cursor.getColumnIndex("APN")));
    apn.setLastUpdate(cursor.getLong(cursor.getColumnIndex("ApnId")));
    apn.setAuthType(cursor.getString(cursor.getColumnIndex("AuthType")));
    apn.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
    apn.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
    apn.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
    apn.setMcc(cursor.getString(cursor.getColumnIndex("MCC")));
    apn.setMmsc(cursor.getString(cursor.getColumnIndex("MMSC")));
    apn.setMmsPort(cursor.getString(cursor.getColumnIndex("MMSPort")));
    apn.setMmsProxy(cursor.getString(cursor.getColumnIndex("MMSProxy")));
    apn.setMnc(cursor.getString(cursor.getColumnIndex("MNC")));
    apn.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
    apn.setProxyPort(cursor.getString(cursor.getColumnIndex("Port")));
    // Current holds the boolean written by apnValues; any value above 0 counts as active.
    apn.setActive(cursor.getInt(cursor.getColumnIndex("Current")) > 0);
    apn.setProxy(cursor.getString(cursor.getColumnIndex("Proxy")));
    apn.setServer(cursor.getString(cursor.getColumnIndex("Server")));
    apn.setType(cursor.getString(cursor.getColumnIndex("Type")));
    apn.setUsername(cursor.getString(cursor.getColumnIndex("User")));
    apn.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
    apn.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
    return apn;
  }

  /**
   * Column mapping shared by insertApn and updateApn, the reverse of readApn. The id and both time
   * columns are left out, so updateApn changes neither the row key nor ChangedTime and
   * CreatedTime, and insertApn writes no values for the time columns.
   */
  private ContentValues apnValues (final ApnProfile apn) {
    ContentValues values = new ContentValues();

    values.put("APN", apn.getApn());
    values.put("ApnId", apn.getLastUpdate());
    values.put("AuthType", apn.getAuthType());
    values.put("DisplayName", apn.getUrl());
    values.put("MCC", apn.getMcc());
    values.put("MMSC", apn.getMmsc());
    values.put("MMSPort", apn.getMmsPort());
    values.put("MMSProxy", apn.getMmsProxy());
    values.put("MNC", apn.getMnc());
    values.put("Password", apn.getPassword());
    values.put("Port", apn.getProxyPort());
    // Stored from a boolean and read back in readApn with a greater-than-zero test.
    values.put("Current", apn.isActive());
    values.put("Proxy", apn.getProxy());
    values.put("Server", apn.getServer());
    values.put("Type", apn.getType());
    values.put("User", apn.getUsername());
    values.put("UUID", apn.getLabel());
    values.put("Version", apn.getKind());

    return values;
  }

  /**
   * Return the single app mode configuration.
   * @return The single app mode configuration or null, if there is none.
   */
  public AppPackageConfig getSingleAppConfig () {
    // Reads only the first row; saveSingleApp deletes every row before each insert, so the table
    // holds at most that one saved configuration.
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("SingleAppConfigurations", null, null, null,
            null, null, null);
    try {
      if (cursor.moveToFirst()) {
        AppPackageConfig app = new AppPackageConfig();
        app.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        app.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        app.setPackageName(cursor.getString(cursor.getColumnIndex("PackageName")));
        // ChangedTime is copied into setSize and CreatedTime into setUpdateTime, the same pairing
        // used for the other configuration types in this class.
        app.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        app.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
        return app;
      }

      // Found nothing
      return null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Looks up one VPN configuration by its UUID column, with the UUID bound as a selection
   * argument. When several rows share the UUID, only the first one returned is used; when none
   * match, the result is null.
   */
  public VpnConfiguration getVpnConfig (String uuid) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("VpnConfigurations", null,
            "UUID=?", new String[] { uuid }, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        return readVpn(cursor);
      }

      return null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Public row mapper for VpnConfigurations, used by getVpnConfig, getVpnConfigsByStatus and
   * getVpns. The cursor must be positioned on a row and must include every column read here. A
   * cursor from a narrower projection, such as the Name-only query in getVpnNames, gives index -1
   * for the missing columns. Checksum feeds setIconUrl and Status feeds setPort, mirroring
   * vpnValues.
   */
  public VpnConfiguration readVpn (Cursor cursor) {
    VpnConfiguration vpn = new VpnConfiguration();
    vpn.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
    vpn.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
    vpn.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
    vpn.setName(cursor.getString(cursor.getColumnIndex("Name")));
    vpn.setEncryptionLevel(cursor.getInt(cursor.getColumnIndex("EncryptionLevel")));
    vpn.setRemoteHost(cursor.getString(cursor.getColumnIndex("RemoteHost")));
    vpn.setSharedSecret(cursor.getString(cursor.getColumnIndex("SharedSecret")));
    vpn.setType(cursor.getString(cursor.getColumnIndex("Type")));
    vpn.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
    // Only UserPasswordHash is read back; vpnValues always writes the UserPassword column as null.
    vpn.setUserPasswordHash(cursor.getString(cursor.getColumnIndex("UserPasswordHash")));
    vpn.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
    vpn.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
    vpn.setPort(cursor.getInt(cursor.getColumnIndex("Status")));
    vpn.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
    vpn.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
    return vpn;
  }

  /**
   * Projects only the Name column and returns one entry per row in query order. An empty table
   * yields an empty list because isAfterLast is true on an empty cursor, so the loop body never
   * runs.
   */
  public ArrayList<String> getVpnNames () {
    ArrayList<String> vpns = new ArrayList<String>();
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("VpnConfigurations", new String[]{"Name"}, null, null, null, null, null);
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        vpns.add(cursor.getString(cursor.getColumnIndex("Name")));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    return vpns;
  }

  /**
   * Shared by insertVpn and updateVpn. It leaves out the id and the time columns, so each caller
   * adds its own ChangedTime and, for inserts, CreatedTime.
   */
  public ContentValues vpnValues (final VpnConfiguration vpn) {
    ContentValues values = new ContentValues();
    values.put("DisplayName", vpn.getUrl());
    values.put("Checksum", vpn.getIconUrl());
    values.put("Name", vpn.getName());
    values.put("EncryptionLevel", vpn.getEncryptionLevel());
    values.put("RemoteHost", vpn.getRemoteHost());
    values.put("SharedSecret", vpn.getSharedSecret());
    values.put("Type", vpn.getType());
    values.put("UserName", vpn.getUserName());
    // The plain password column is always set to null, so an insert stores null there and an
    // update overwrites any earlier value with null. The (String) cast selects the String overload
    // of put for the null literal.
    values.put("UserPassword", (String) null);
    values.put("UserPasswordHash", vpn.getUserPasswordHash());
    values.put("UUID", vpn.getLabel());
    values.put("Version", vpn.getKind());
    // getPort is stored in Status, the column that getVpnConfigsByStatus filters on and that
    // readVpn reads back into setPort.
    values.put("Status", vpn.getPort());
    return values;
  }

  /**
   * Returns every VPN row whose Status column matches the given number, in query order, or an
   * empty list. The int is bound as its decimal string, so 2 is passed as "2".
   */
  public ArrayList<VpnConfiguration> getVpnConfigsByStatus(int status) {
    ArrayList<VpnConfiguration> vpns = new ArrayList<VpnConfiguration>();
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("VpnConfigurations", null, "Status=?", new String[]{String.valueOf(status)}, null, null, null);
    try{
      cursor.moveToFirst();
      while(!cursor.isAfterLast()){
        vpns.add(readVpn(cursor));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    return vpns ;
  }

  /**
   * A null where clause makes delete match every row, so the table is emptied; the other clear
   * methods below rely on the same rule.
   */
  public void clearApns() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("ApnConfigurations", null, null);
  }

  public void clearAppPermissions() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("AppPermissionsConfigurations", null, null);
  }

  public void clearShortcuts() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("ShortcutConfigurations", null, null);
  }

  public void clearVpns() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("VpnConfigurations", null, null);
  }

  /**
   * Deletes by row id, the value readApn puts in setCreationTime and insertApn returns; an id that
   * no row has deletes nothing.
   */
  public void deleteApn(long id) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("ApnConfigurations", "id=?",
            new String[] { String.valueOf(id) });
  }

  public void clearAppNotifications () {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("AppNotificationConfigurations", null, null);
  }

  /**
   * Deletes by row id, the value that getAppPermissions and the lookups by package or UUID copy
   * into setTimestamp.
   */
  public void deleteAppPermissions(long id) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("AppPermissionsConfigurations", "id=?",
            new String[] { String.valueOf(id) });
  }

  /**
   * Matches the UUID column of the configuration, not the CertificateUUID column that
   * countCertificateReferences counts against.
   */
  public void deleteCertificate(String uuid) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("CertificateConfigurations", "UUID=?",
            new String[] { uuid });
  }

  public void clearLockScreenInfo() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("LockScreenInfoConfigurations", null, null);
  }

  public void clearPasscode() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("PasscodeConfigurations", null, null);
  }

  /**
   * Delete all restrictions of the profile and the associated app black/white lists.
   */
  public void clearRestrictions() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("RestrictionsConfigurations", null, null);
    // The black and white list tables are emptied here, but saveRestrictions only replaces
    // RestrictionsConfigurations, so a save leaves those lists as they are.
    db.delete("BlacklistedApps", null, null);
    db.delete("WhitelistedApps", null, null);
  }

  /**
   * Uses the row id that readShortcut puts into setTimestamp and insertShortcut returns.
   */
  public void deleteShortcut(long id) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("ShortcutConfigurations", "id=?",
            new String[] { String.valueOf(id) });
  }

  public void clearSingleApp() {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("SingleAppConfigurations", null, null);
  }

  /**
   * Removes every VPN row with this UUID, while updateVpn addresses rows by id.
   */
  public void deleteVpn(String uuid) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("VpnConfigurations", "UUID=?",
            new String[] { uuid });
  }

  /**
   * Store the passcode policy in the database.
   * @param passcode The passcode to store. Old passcode policies in the database will be
   *                 overwritten.
   */
  public void savePasscode(final PasscodePolicy passcode) {
    // Chooses between update and insert by whether the table already has any row. For example,
    // with one stored policy the count is 1, so update is true and the new values overwrite that
    // row with a fresh ChangedTime while its CreatedTime stays. With an empty table the count is 0
    // and a row is inserted with both times equal to now.
    SQLiteDatabase db = helper.getWritableDatabase();

    boolean update = false;
    // A full query is run only to read its row count, and the cursor is closed before any write.
    Cursor cursor = db.query("PasscodeConfigurations", null, null, null,
            null, null, null);
    try {
      if (cursor.getCount() > 0) {
        update = true;
      }
    } finally {
      cursor.close();
    }

    long now = Calendar.getInstance().getTimeInMillis();
    ContentValues values = new ContentValues();

    values.put("UUID", passcode.getLabel());
    values.put("Version", passcode.getKind());
    values.put("DisplayName", passcode.getUrl());
    values.put("PasscodeContent", passcode.getPasscodeContent());
    // Stored from a boolean and read back by getPasscode as true only when the integer equals 1.
    values.put("LockWhenNotCompliant", passcode.isLockWhenNotCompliant());
    values.put("ChangedTime", now);

    // The update has no where clause, so it rewrites every row in the table. CreatedTime is not in
    // the values, so each row keeps its original creation time.
    if (update) {
      // Update existing policy
      db.update("PasscodeConfigurations", values, null, null);
    } else {
      // Store new policy
      values.put("CreatedTime", now);
      db.insert("PasscodeConfigurations", null, values);
    }
  }

  /**
   * Store the restrictions in the database.
   * @param restrictions The restrictions to store. Old restrictions in the database will
   *                     be overwritten.
   */
  public void saveRestrictions(final RestrictionsConfig restrictions) {
    // Replaces the stored restrictions by delete-then-insert. Both time columns get the same now
    // value, so unlike savePasscode the creation time does not survive a save.
    SQLiteDatabase db = helper.getWritableDatabase();
    // First, clear the old restrictions; only one set of restrictions is stored.
    db.delete("RestrictionsConfigurations", null, null);

    long now = Calendar.getInstance().getTimeInMillis();

    ContentValues values = new ContentValues();
    values.put("UUID", restrictions.getLabel());
    values.put("Version", restrictions.getKind());
    values.put("Checksum", restrictions.getIconUrl());
    values.put("DisplayName", restrictions.getUrl());
    // getConfigVersion is kept in the Status column and restored by getRestrictions through
    // setConfigVersion.
    values.put("Status", restrictions.getConfigVersion());
    // The restriction settings themselves are stored as the JSON text from toJson and rebuilt with
    // RestrictionsConfig.fromJson on read.
    values.put("Restrictions", restrictions.toJson());
    values.put("ChangedTime", now);
    values.put("CreatedTime", now);

    db.insert("RestrictionsConfigurations", null, values);
  }

  /**
   * Replaces the single-app configuration: all old rows are deleted first, so getSingleAppConfig,
   * which reads only the first row, sees the new one.
   */
  public void saveSingleApp(final AppPackageConfig app) {
    SQLiteDatabase db = helper.getWritableDatabase();
    // First, delete the old single app configuration, if existing (there can be only one).
    db.delete("SingleAppConfigurations", null, null);

    // Now store the new configuration
    long now = Calendar.getInstance().getTimeInMillis();
    ContentValues values = new ContentValues();

    values.put("UUID", app.getLabel());
    values.put("Version", app.getKind());
    values.put("PackageName", app.getPackageName());
    values.put("ChangedTime", now);
    values.put("CreatedTime", now);

    db.insert("SingleAppConfigurations", null, values);
  }

  /**
   * Finds the row by apn.getCreationTime(), which readApn fills from the id column. The time
   * columns are not touched because apnValues omits them, and nothing is inserted if no row has
   * that id.
   */
  public void updateApn(ApnProfile apn) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = apnValues(apn);
    db.update("ApnConfigurations", values, "id=?", new String[] { String.valueOf(apn.getCreationTime()) });
  }

  /**
   * Updates the row whose id equals getTimestamp, the id that the read methods copy into
   * setTimestamp. ChangedTime is refreshed and CreatedTime is kept.
   */
  public void updateAppPermissions(PermissionProfile permissions) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put("UUID", permissions.getLabel());
    values.put("Version", permissions.getKind());
    values.put("DisplayName", permissions.getUrl());
    values.put("PackageName", permissions.getAndroidIdentifier());
    // Permissions holds the JSON from toJson. The lookups by package and by UUID rebuild the
    // profile from it with fromJson, while getAppPermissions does not read it.
    values.put("Permissions", permissions.toJson());
    values.put("ChangedTime", Calendar.getInstance().getTimeInMillis());

    db.update("AppPermissionsConfigurations", values, "id=?",
            new String[] { String.valueOf(permissions.getTimestamp()) });
  }

  /**
   * Returns the new row id from SQLiteDatabase.insert, or -1 on failure; that id is the key that
   * updateApn and deleteApn expect.
   */
  public long insertApn(ApnProfile apn) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = apnValues(apn);
    return db.insert("ApnConfigurations", null, values);
  }

  /**
   * Rewrites every stored field of the shortcut row whose id equals getTimestamp, including Icon.
   * A WebClipConfig read with readIcon false therefore writes back its current icon value, which
   * readShortcut left unset.
   */
  public void updateShortcut(WebClipConfig info) {
    SQLiteDatabase db = helper.getWritableDatabase();

    ContentValues updateValues = new ContentValues();
    updateValues.put("UUID", info.getLabel());
    updateValues.put("Version", info.getKind());
    updateValues.put("Status", info.getOrder());
    updateValues.put("DisplayName", info.getUrl());
    updateValues.put("Name", info.getName());
    updateValues.put("Uri", info.getUrl2());
    updateValues.put("Icon", info.getIcon());
    updateValues.put("ShortcutType", info.getSubtitle());
    updateValues.put("Optional", info.isOptional());
    // Only ChangedTime is refreshed; the CreatedTime written by insertShortcut is kept.
    updateValues.put("ChangedTime", Calendar.getInstance().getTimeInMillis());
    db.update("ShortcutConfigurations", updateValues,
            "id=?", new String[] { String.valueOf(info.getTimestamp()) });
  }

  /**
   * Serialises the disabled and enabled package lists into one JSON document in PackageNames and
   * replaces the table's content with a single new row. For example, disabled ["a"] and enabled
   * ["b"] produce
   * {"notificationPermissions":[{"packageName":"a","granted":false},{"packageName":"b","granted":true}]}.
   */
  public void saveAppNotification (MdmConfig notification) {
    SQLiteDatabase db = helper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("UUID", notification.getLabel());
    values.put("Version", notification.getKind());
    values.put("Checksum", notification.getIconUrl());
    try {
      JSONArray permissions = new JSONArray();
      // Disabled packages are written first with granted false, then enabled ones with granted
      // true; getAppNotification splits them again by that flag.
      for (String packageName : notification.getDisabledPackages()) {
        JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        json.put("granted", false);
        permissions.put(json);
      }
      for (String packageName : notification.getEnabledPackages()) {
        JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        json.put("granted", true);
        permissions.put(json);
      }

      JSONObject json = new JSONObject();
      json.put("notificationPermissions", permissions);
      // PackageNames is set only after the whole document is built. If a JSONException is thrown,
      // the row is stored without that column and getAppNotification then skips the package lists.
      values.put("PackageNames", json.toString());
    } catch (JSONException e) {
      // ignore
    }
    // Only CreatedTime is written, from System.currentTimeMillis, and getAppNotification reads it
    // into setUpdateTime.
    values.put("CreatedTime", System.currentTimeMillis());
    // Deleting before inserting keeps one row, which getAppNotification reads as the first row.
    db.delete("AppNotificationConfigurations", null, null);
    db.insert("AppNotificationConfigurations", null, values);
  }

  /**
   * Updates by the id held in getTimestamp, which readVpn fills from the id column. ChangedTime is
   * set to now and CreatedTime is left alone.
   */
  public void updateVpn(VpnConfiguration info) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = vpnValues(info);
    values.put("ChangedTime", Calendar.getInstance().getTimeInMillis());
    db.update("VpnConfigurations", values,
            "id=?", new String[] { String.valueOf(info.getTimestamp()) });
  }

  /**
   * Adds a new row each time, so a profile for the same package or UUID can be stored more than
   * once. The lookups by package or UUID then return whichever matching row the query yields
   * first. The insert result is not returned.
   */
  public void insertAppPermissions (PermissionProfile permissions) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put("UUID", permissions.getLabel());
    values.put("Version", permissions.getKind());
    values.put("DisplayName", permissions.getUrl());
    values.put("PackageName", permissions.getAndroidIdentifier());
    values.put("Permissions", permissions.toJson());

    long now = Calendar.getInstance().getTimeInMillis();
    values.put("CreatedTime", now);
    values.put("ChangedTime", now);

    db.insert("AppPermissionsConfigurations", null, values);
  }

  /**
   * The Version column takes getKind() and Status takes getVersion2(). On read, Version goes to
   * setKind() and Status to setVersion2(). CertificateID carries getTimestamp(). Returns
   * the new row id, or -1 if the insert failed.
   */
  public long insertCertificate (CertificateConfiguration info) {
    // Both time columns get the same now value. The returned row id is not stored back into the
    // object, and the certificate read methods never read the id column.
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put("UUID", info.getLabel());
    values.put("Version", info.getKind());
    values.put("DisplayName", info.getUrl());
    // CertificateUUID is the column that countCertificateReferences matches for keystores 1 and 2.
    values.put("CertificateUUID", info.getCertificateUuid());
    values.put("CertificateID", info.getTimestamp());
    values.put("Status", info.getVersion2());

    long now = Calendar.getInstance().getTimeInMillis();
    values.put("ChangedTime", now);
    values.put("CreatedTime", now);

    return db.insert("CertificateConfigurations", null, values);
  }

  /**
   * Store general information about the lock screen configuration. This method overwrites
   * any existing values in the database.
   * @param info The information about the lock screen configuration.
   */
  public void saveLockScreenInfo(final ConfigInfo info) {
    // Writes no time columns, unlike the other save methods, and getLockScreenInfo reads none
    // back.
    SQLiteDatabase db = helper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("UUID", info.getLabel());
    values.put("Version", info.getKind());
    values.put("Checksum", info.getIconUrl());
    values.put("DisplayName", info.getUrl());

    // Delete all old entries
    db.delete("LockScreenInfoConfigurations", null, null);
    // The delete just before this insert leaves the new row as the only one, matching
    // getLockScreenInfo, which reads the first row.
    db.insert("LockScreenInfoConfigurations", null, values);
  }

  /**
   * Stores the shortcut with the same column mapping readShortcut uses, sets both times to now,
   * and returns the new row id or -1. That id is what getShortcutById, updateShortcut and
   * deleteShortcut take.
   */
  public long insertShortcut (WebClipConfig info) {
    SQLiteDatabase db = helper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("UUID", info.getLabel());
    values.put("Version", info.getKind());
    values.put("DisplayName", info.getUrl());
    values.put("Name", info.getName());
    values.put("Status", info.getOrder());
    values.put("Uri", info.getUrl2());
    values.put("Icon", info.getIcon());
    values.put("ShortcutType", info.getSubtitle());
    values.put("Optional", info.isOptional());

    long now = Calendar.getInstance().getTimeInMillis();
    values.put("CreatedTime", now);
    values.put("ChangedTime", now);

    return db.insert("ShortcutConfigurations", null, values);
  }

  /**
   * Adds both time columns to the vpnValues output before inserting. Returns the new row id, which
   * readVpn later puts into setTimestamp for updateVpn, or -1 on failure.
   */
  public long insertVpn(VpnConfiguration info) {
    SQLiteDatabase db = helper.getWritableDatabase();
    long now = Calendar.getInstance().getTimeInMillis();
    ContentValues values = vpnValues(info);
    values.put("ChangedTime", now);
    values.put("CreatedTime", now);
    return db.insert("VpnConfigurations", null, values);
  }

  /**
   * Loads every APN row in query order through readApn; an empty table gives an empty list.
   */
  public ArrayList<ApnProfile> getApns() {
    SQLiteDatabase db = helper.getReadableDatabase();
    ArrayList<ApnProfile> apns = new ArrayList<ApnProfile>();
    Cursor apnCursor = db.query("ApnConfigurations", null, null, null, null, null, null);
    try{
      apnCursor.moveToFirst();
      while(!apnCursor.isAfterLast()){
        apns.add(readApn(apnCursor));
        apnCursor.moveToNext();
      }
    } finally {
      apnCursor.close();
    }
    return apns ;
  }

  /**
   * Load the permission profile configurations from the internal storage and return them
   * in a list.
   * @return The list of permission profiles, or an empty list, if no configurations could
   * be loaded.
   */
  public List<PermissionProfile> getAppPermissions() {
    // Builds each profile from the row's columns with a plain constructor and does not parse the
    // Permissions JSON. The returned profiles therefore carry identity, package and time data
    // only; the lookups by package or UUID return the full profile.
    SQLiteDatabase db = helper.getReadableDatabase();
    List<PermissionProfile> profiles = new ArrayList<>();
    Cursor permCursor = db.query("AppPermissionsConfigurations", null, null, null, null, null, null);
    try{
      permCursor.moveToFirst();
      while (!permCursor.isAfterLast()) {
        PermissionProfile permissions = new PermissionProfile();
        permissions.setTimestamp(permCursor.getLong(permCursor.getColumnIndex("id")));
        permissions.setLabel(permCursor.getString(permCursor.getColumnIndex("UUID")));
        permissions.setKind(permCursor.getInt(permCursor.getColumnIndex("Version")));
        permissions.setUrl(permCursor.getString(permCursor.getColumnIndex("DisplayName")));
        permissions.setAndroidIdentifier(permCursor.getString(permCursor.getColumnIndex("PackageName")));
        permissions.setSize(permCursor.getLong(permCursor.getColumnIndex("ChangedTime")));
        permissions.setUpdateTime(permCursor.getLong(permCursor.getColumnIndex("CreatedTime")));

        profiles.add(permissions);
        permCursor.moveToNext();
      }
    } finally {
      permCursor.close();
    }
    return profiles;
  }

  /**
   * Lists every certificate configuration in query order, using the same column mapping as
   * queryCertificate.
   */
  public ArrayList<CertificateConfiguration> getCertificates () {
    SQLiteDatabase db = helper.getReadableDatabase();
    ArrayList<CertificateConfiguration> certificates = new ArrayList<CertificateConfiguration>();
    Cursor certCursor = db.query("CertificateConfigurations", null, null, null, null, null, null);
    try{
      certCursor.moveToFirst();
      while(!certCursor.isAfterLast()){
        CertificateConfiguration info = new CertificateConfiguration();
        info.setLabel(certCursor.getString(certCursor.getColumnIndex("UUID")));
        info.setKind(certCursor.getInt(certCursor.getColumnIndex("Version")));
        info.setUrl(certCursor.getString(certCursor.getColumnIndex("DisplayName")));
        // Status is read back into setVersion2(), matching the mapping used by insertCertificate.
        info.setVersion2(certCursor.getInt(certCursor.getColumnIndex("Status")));
        info.setCertificateUuid(certCursor.getString(certCursor.getColumnIndex("CertificateUUID")));
        // setTimestamp gets CertificateID, the value insertCertificate took from getTimestamp, not
        // the row id.
        info.setTimestamp(certCursor.getLong(certCursor.getColumnIndex("CertificateID")));
        info.setSize(certCursor.getLong(certCursor.getColumnIndex("ChangedTime")));
        info.setUpdateTime(certCursor.getLong(certCursor.getColumnIndex("CreatedTime")));

        certificates.add(info);
        certCursor.moveToNext();
      }
    } finally {
      certCursor.close();
    }
    return certificates;
  }

  /**
   * readIcon is passed on to readShortcut for each row, letting callers skip the Icon column.
   */
  public ArrayList<WebClipConfig> getShortcuts(final boolean readIcon) {
    SQLiteDatabase db = helper.getReadableDatabase();
    ArrayList<WebClipConfig> shortcuts = new ArrayList<WebClipConfig>();
    Cursor shortcutCursor = db.query("ShortcutConfigurations", null, null, null, null, null, null);
    try{
      shortcutCursor.moveToFirst();
      while (!shortcutCursor.isAfterLast()) {
        WebClipConfig info = readShortcut(shortcutCursor, readIcon);
        shortcuts.add(info);
        shortcutCursor.moveToNext();
      }
    } finally {
      shortcutCursor.close();
    }
    return shortcuts;
  }

  /**
   * Returns every VPN row through readVpn without a filter; getVpnConfigsByStatus is the filtered
   * variant.
   */
  public ArrayList<VpnConfiguration> getVpns() {
    ArrayList<VpnConfiguration> vpns = new ArrayList<VpnConfiguration>();
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor vpnCursor = db.query("VpnConfigurations", null, null, null, null, null, null);
    try{
      vpnCursor.moveToFirst();
      while (!vpnCursor.isAfterLast()) {
        VpnConfiguration info = readVpn(vpnCursor);
        vpns.add(info);
        vpnCursor.moveToNext();
      }
    } finally {
      vpnCursor.close();
    }
    return vpns;
  }

  /**
   * Returns the first row whose UUID matches, or null. The finally block closes the cursor even on
   * the early return.
   */
  public ApnProfile getApnByUuid (String uuid) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("ApnConfigurations", null, "UUID=?", new String[] { uuid }, null, null, null);
    try{
      if (cursor.moveToFirst()) {
        return readApn(cursor);
      }
    } finally {
      cursor.close();
    }
    // apn not found in database
    return null;
  }

  /**
   * Rebuilds the single app notification configuration from the first row, or returns null when
   * the table is empty. The PackageNames JSON may hold a packageNames array of plain names, all
   * treated as disabled, and a notificationPermissions array of objects split by their granted
   * flag.
   */
  public MdmConfig getAppNotification () {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("AppNotificationConfigurations", null,
            null, null, null, null, null);
    try{
      if (cursor.moveToFirst()) {
        MdmConfig permissions = new MdmConfig();

        permissions.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        permissions.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        permissions.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));

        String permissionsJson = cursor.getString(cursor.getColumnIndex("PackageNames"));
        if (permissionsJson != null) {
          try {
            List<String> disabledPackages = new ArrayList<>();
            JSONObject json = new JSONObject(permissionsJson);
            JSONArray array = json.optJSONArray("packageNames");
            // A plain packageNames array seeds the disabled list before the granted entries are
            // read; saveAppNotification itself writes only notificationPermissions.
            if (array != null) {
              for (int i = 0; i < array.length(); ++i) {
                disabledPackages.add(array.getString(i));
              }
            }

            JSONArray notificationPermissions = json.optJSONArray("notificationPermissions");
            List<String> enabledPackages = new ArrayList<>();
            if (notificationPermissions != null) {
              for (int i = 0; i < notificationPermissions.length(); ++i) {
                // Each entry must have packageName and granted. A missing key throws
                // JSONException, which jumps to the catch, so neither list is set on the object.
                JSONObject permission = notificationPermissions.optJSONObject(i);
                String packageName = permission.getString("packageName");
                boolean enabled = permission.getBoolean("granted");
                // A name already in its target list is skipped, so repeated entries with the same
                // flag appear once.
                if (enabled) {
                  if (!enabledPackages.contains(packageName)) {
                    enabledPackages.add(packageName);
                  }
                } else {
                  if (!disabledPackages.contains(packageName)) {
                    disabledPackages.add(packageName);
                  }
                }
              }
            }
            permissions.setEnabledPackages(enabledPackages);
            permissions.setDisabledPackages(disabledPackages);
          } catch (JSONException e) {
            // ignore
          }
        }

        // CreatedTime fills setUpdateTime even when the JSON could not be parsed.
        permissions.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));

        return permissions;
      }
    } finally {
      cursor.close();
    }
    // app notification config not found in database
    return null;
  }

  /**
   * Parses the Permissions JSON through PermissionProfile.fromJson, then overwrites the identity,
   * package and time fields from the row's columns, so the columns win over anything the JSON
   * holds for those fields. Returns the profile from the first matching row, or null.
   */
  public PermissionProfile getAppPermissionsByPackage (String packageName) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("AppPermissionsConfigurations", null,
            "PackageName=?", new String[] { packageName },
            null, null, null);
    try{
      if (cursor.moveToFirst()) {
        String json = cursor.getString(cursor.getColumnIndex("Permissions"));
        PermissionProfile permissions = PermissionProfile.fromJson(json);
        permissions.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
        permissions.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        permissions.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        permissions.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        permissions.setAndroidIdentifier(cursor.getString(cursor.getColumnIndex("PackageName")));
        permissions.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        permissions.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
        return permissions;
      }
    } finally {
      cursor.close();
    }
    // app permissions config not found in database
    return null;
  }

  /**
   * Same mapping as the lookup by package, keyed by the UUID column instead.
   */
  public PermissionProfile getAppPermissionsByUuid (String uuid) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("AppPermissionsConfigurations", null,
            "UUID=?", new String[] { uuid },
            null, null, null);
    try{
      if (cursor.moveToFirst()) {
        String json = cursor.getString(cursor.getColumnIndex("Permissions"));
        PermissionProfile permissions = PermissionProfile.fromJson(json);
        permissions.setTimestamp(cursor.getLong(cursor.getColumnIndex("id")));
        permissions.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        permissions.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        permissions.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        permissions.setAndroidIdentifier(cursor.getString(cursor.getColumnIndex("PackageName")));
        permissions.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        permissions.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
        return permissions;
      }
    } finally {
      cursor.close();
    }
    // app permissions config not found in database
    return null;
  }

  /**
   * Delegates to queryCertificate with the UUID column as the key and the value bound as an
   * argument.
   */
  public CertificateConfiguration getCertificateByUuid (String uuid) {
    return queryCertificate("UUID=?", new String[] { uuid });
  }

  /**
   * Runs a caller-supplied selection against CertificateConfigurations and maps the first row, or
   * returns null. The selection string is used as written, so values belong in selectionArgs with
   * ? placeholders, as getCertificateByUuid does. The cursor is closed on both the found and
   * not-found paths before returning.
   */
  public CertificateConfiguration queryCertificate(String selection, String[] selectionArgs) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("CertificateConfigurations", null,
            selection, selectionArgs,
            null, null, null);
    // The result of moveToFirst is not used; on an empty cursor isAfterLast is true, which sends
    // the call to the not-found path.
    cursor.moveToFirst();
    if(!cursor.isAfterLast()){
      CertificateConfiguration config = new CertificateConfiguration();
      config.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
      config.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
      config.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
      config.setVersion2(cursor.getInt(cursor.getColumnIndex("Status")));
      config.setCertificateUuid(cursor.getString(cursor.getColumnIndex("CertificateUUID")));
      config.setTimestamp(cursor.getLong(cursor.getColumnIndex("CertificateID")));
      config.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
      config.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
      cursor.close();
      return config;
    }
    // not found in database
    cursor.close();
    return null;
  }

  /**
   * Count the configurations that reference this certificate: WiFi configurations for
   * keystore 0, certificate configurations for keystores 1 and 2.
   * @return The number of references, or 0 if none were found.
   */
  public int countCertificateReferences (final CertificateInfo2 certInfo) {
    // Picks the table from the keystore and returns SQLite's COUNT of rows naming the certificate
    // UUID. For example, with keystore 0, a UUID used as the CA certificate of two WiFi rows and
    // as the user certificate of one other gives 3, while a row using it in both columns counts
    // once.
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = null;
    if (certInfo.getKeystore() == 0) {
      try {
        // Search the WiFi profiles for a link to this certificate
        cursor = db.rawQuery(String.format(
                        "SELECT COUNT(id) AS RowCount FROM %s WHERE (%s=? OR %s=?)",
                        "WifiConfigurations",
                        "CACertificateUUID", "UserCertificateUUID"),
                new String[]{
                        certInfo.getUuid(), certInfo.getUuid()
                });
        // A COUNT query returns one row even when nothing matches, giving 0 in that case. The
        // final return of 0 therefore serves keystores outside 0 to 2.
        if (cursor.moveToFirst()) {
          int count = cursor.getInt(cursor.getColumnIndex("RowCount"));
          return count;
        }
      } finally {
        // The cursor is still null if rawQuery throws, hence the null check before close.
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if (certInfo.getKeystore() == 1) {
      try {
        // Search the certificate configurations
        cursor = db.rawQuery(String.format(
                        "SELECT COUNT(id) AS RowCount FROM %s WHERE (%s=?)",
                        "CertificateConfigurations",
                        "CertificateUUID"), new String[]{
                        certInfo.getUuid()
        });
        if (cursor.moveToFirst()) {
          int count = cursor.getInt(cursor.getColumnIndex("RowCount"));
          return count;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if (certInfo.getKeystore() == 2) {
      try {
        // Search the certificate configurations
        cursor = db.rawQuery(String.format(
                        "SELECT COUNT(id) AS RowCount FROM %s WHERE (%s=?)",
                        "CertificateConfigurations",
                        "CertificateUUID"), new String[]{
                        certInfo.getUuid()
        });
        if (cursor.moveToFirst()) {
          int count = cursor.getInt(cursor.getColumnIndex("RowCount"));
          return count;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return 0;
  }

  /**
   * Reads only the first row, as saveLockScreenInfo keeps one. No time fields are read because
   * that save writes none; the result is null when the table is empty.
   */
  public ConfigInfo getLockScreenInfo() {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("LockScreenInfoConfigurations", null,
            null, null, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        ConfigInfo info = new ConfigInfo();
        info.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        info.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        info.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
        info.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        return info;
      }
    } finally {
      cursor.close();
    }
    // no lock screen information found in database
    return null;
  }

  /**
   * Get the current passcode policy from the database.
   * @return The passcode policy, or null, if none was found.
   */
  public PasscodePolicy getPasscode() {
    // Reads the first row, the one savePasscode updates or inserts. PasscodeContent is read as an
    // int, and LockWhenNotCompliant is true only when stored as exactly 1.
    PasscodePolicy passcode = null;
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("PasscodeConfigurations",
            null, null, null, null, null, null);
    try {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        passcode = new PasscodePolicy();
        passcode.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        passcode.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        passcode.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        passcode.setPasscodeContent(cursor.getInt(cursor.getColumnIndex("PasscodeContent")));
        passcode.setLockWhenNotCompliant(cursor.getInt(
                cursor.getColumnIndex("LockWhenNotCompliant")) == 1);
        passcode.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        passcode.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
      }
    } finally {
      cursor.close();
    }
    return passcode;
  }

  /**
   * Get the stored restrictions.
   * @return The current restrictions or null, if none are found.
   */
  public RestrictionsConfig getRestrictions() {
    // The restriction settings come from the Restrictions JSON through fromJson, then the metadata
    // columns are laid over the parsed object. Null is returned when no row exists.
    RestrictionsConfig restrictions = null;

    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("RestrictionsConfigurations",
            null, null, null, null, null, null);
    try {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        String json = cursor.getString(cursor.getColumnIndex("Restrictions"));
        restrictions = RestrictionsConfig.fromJson(json);
        restrictions.setLabel(cursor.getString(cursor.getColumnIndex("UUID")));
        restrictions.setKind(cursor.getInt(cursor.getColumnIndex("Version")));
        restrictions.setIconUrl(cursor.getString(cursor.getColumnIndex("Checksum")));
        restrictions.setUrl(cursor.getString(cursor.getColumnIndex("DisplayName")));
        restrictions.setConfigVersion(cursor.getInt(cursor.getColumnIndex("Status")));
        restrictions.setSize(cursor.getLong(cursor.getColumnIndex("ChangedTime")));
        restrictions.setUpdateTime(cursor.getLong(cursor.getColumnIndex("CreatedTime")));
      }
    } finally {
      cursor.close();
    }

    return restrictions;
  }

  /**
   * String.format here only builds the fixed text UUID=?, and the value itself is bound as an
   * argument. The icon is read too, and the result is the first match or null.
   */
  public WebClipConfig getShortcutByUuid (String uuid) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("ShortcutConfigurations", null, String.format("%s=?", "UUID"), new String[] { uuid } , null, null, null);
    try{
      if (cursor.moveToFirst()) {
        WebClipConfig info = readShortcut(cursor, true);
        return info;
      }
    } finally {
      cursor.close();
    }
    // shortcut not found in database
    return null;
  }

  /**
   * Looks up by row id, the value insertShortcut returns and readShortcut puts in setTimestamp;
   * the icon is always read, and the result is null when no row matches.
   */
  public WebClipConfig getShortcutById (long id) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query("ShortcutConfigurations", null, String.format("%s=?", "id"), new String[] { String.valueOf(id) } , null, null, null);
    try{
      if (cursor.moveToFirst()) {
        WebClipConfig info = readShortcut(cursor, true);
        return info;
      }
    } finally {
      cursor.close();
    }
    // shortcut not found in database
    return null;
  }
}
