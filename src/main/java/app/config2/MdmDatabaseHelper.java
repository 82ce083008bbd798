/*
 * Holds the app's local SQLite file "mdm.db" behind one shared helper per process, and defines its
 * version-63 schema, a step-by-step migration chain and a wipe of all rows. Callers get the helper
 * through getInstance. The first call's context builds it, and every later caller shares it along
 * with an OptionalConfigurationStore built around it. On the first request for a database, the
 * platform helper calls onCreate for a file with no schema, or onUpgrade when the stored version
 * is lower than 63. onUpgrade walks the stored version forward one number at a time from 40 and
 * rebuilds every table empty when the chain cannot reach the target. clearAllTables empties the
 * rows but keeps the tables and the version.
 */
package app.config2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Extends SQLiteOpenHelper so the platform, when a database is first requested, compares the
 * file's stored schema version with the one passed to super and picks onCreate or onUpgrade.
 */
public class MdmDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees either null or a
     * fully constructed helper, which the double-checked pattern there relies on.
     */
    private static volatile MdmDatabaseHelper instance = null;
    /**
     * Private monitor used only by getInstance, so no outside code can hold it and stall
     * construction.
     */
    private static final Object lock = new Object();

    /**
     * Built once in the constructor and given this helper, so it works against the singleton's
     * database; getDelegate returns this same object on every call.
     */
    private final OptionalConfigurationStore delegate;

    /**
     * Private so getInstance is the only way in. Passing 63 means a file with stored version 0
     * gets onCreate and one below 63 gets onUpgrade(old, 63); the super constructor does not open
     * the file, so no SQL runs here.
     */
    private MdmDatabaseHelper(Context context) {
        super(context, "mdm.db", null, 63);
        // The store is handed the application context rather than whatever context the first
        // caller passed in.
        this.delegate = new OptionalConfigurationStore(context.getApplicationContext(), this);
    }

    /**
     * Returns the one helper for the process. Only the first call's context is used; later calls
     * ignore theirs and receive the same object, so the helper is never rebuilt with another
     * context.
     */
    public static MdmDatabaseHelper getInstance(Context context) {
        // Copying the volatile field into a local keeps the common path, where the helper already
        // exists, to one volatile read and no locking.
        MdmDatabaseHelper localInstance = instance;

        if(localInstance == null) {
            // Two threads may both see null above, so the field is read again under the lock; only
            // the first to enter constructs, and the second finds the field set and returns that
            // object.
            synchronized(lock) {
                localInstance = instance;
                if(localInstance == null) {
                    // The field is written only after the constructor has returned, which together
                    // with volatile publishes a complete helper to readers that skip the lock.
                    instance = localInstance = new MdmDatabaseHelper(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Deletes every row from the tables onCreate builds while keeping the tables and the stored
     * version, so the helper is usable again at once without any migration.
     */
    public static void clearAllTables(Context context) {
        try {
            // Uses the application context; if this happens to be the first call in the process,
            // that is the context the helper keeps.
            MdmDatabaseHelper database = MdmDatabaseHelper.getInstance(context.getApplicationContext());
            // Getting the writable database may itself run onCreate or onUpgrade on first open;
            // errors there are SQLiteException, a subclass of SQLException, so they reach the same
            // catch.
            SQLiteDatabase db = database.getWritableDatabase();
            // The deletes run one after another with no transaction opened here, so if one throws,
            // the tables before it are already empty and the tables after it keep their rows. With
            // a plain INTEGER PRIMARY KEY, SQLite picks max(id)+1 for a new row, so a table that
            // held ids 1 to 5 gives its next insert id 1 after this wipe.
            db.execSQL("DELETE FROM UndeployedApps");
            db.execSQL("DELETE FROM ManagedApps");
            db.execSQL("DELETE FROM ExchangeAccounts");
            db.execSQL("DELETE FROM WifiConfigurations");
            db.execSQL("DELETE FROM ShortcutConfigurations");
            db.execSQL("DELETE FROM ApnConfigurations");
            db.execSQL("DELETE FROM Messages");
            db.execSQL("DELETE FROM IpTableDenyRules");
            db.execSQL("DELETE FROM InstalledCertificates");
            db.execSQL("DELETE FROM PasscodeConfigurations");
            db.execSQL("DELETE FROM RestrictionsConfigurations");
            db.execSQL("DELETE FROM CertificateConfigurations");
            db.execSQL("DELETE FROM NotesConfigurations");
            db.execSQL("DELETE FROM VpnConfigurations");
            db.execSQL("DELETE FROM ApnSettings");
            db.execSQL("DELETE FROM AppSettingsConfiguration");
            db.execSQL("DELETE FROM BlacklistedApps");
            db.execSQL("DELETE FROM WhitelistedApps");
            db.execSQL("DELETE FROM Commands");
            db.execSQL("DELETE FROM WebFilterConfigurations");
            db.execSQL("DELETE FROM AppPermissionsConfigurations");
            db.execSQL("DELETE FROM LockScreenInfoConfigurations");
            db.execSQL("DELETE FROM AppNotificationConfigurations");
            db.execSQL("DELETE FROM SingleAppConfigurations");
            db.execSQL("DELETE FROM OptionalConfigurations");
            db.execSQL("DELETE FROM MailConfigurations");
            db.execSQL("DELETE FROM Contents");
            db.execSQL("DELETE FROM ContentIcons");
            db.execSQL("DELETE FROM ConfigurationUpdates");
            db.execSQL("DELETE FROM CertificateInstallations");
            // This list names the same tables onCreate creates; a table added to onCreate but not
            // here would keep its rows through a wipe.
            db.execSQL("DELETE FROM PhoneNumbers");
        } catch (SQLException ex) {
            // The exception is logged and not rethrown, so callers of this void method cannot tell
            // the wipe stopped partway; the simple class name stands in when getMessage returns
            // null.
            Log.e("DatabaseHelper", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }
    }

    public OptionalConfigurationStore getDelegate() { return this.delegate; }

    /**
     * Runs only for a file with no schema yet and builds the version-63 layout directly, so a new
     * install never passes through onUpgrade. Each id INTEGER PRIMARY KEY is SQLite's rowid alias,
     * so an insert that omits id gets 1 in an empty table and max(id)+1 afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column order here differs from an upgraded file: ErrorCode sits between Status and
        // InstallationId, but step 62 appends it last, just as steps 43, 45 and 54 append
        // ChangedTime, CreatedTime, Optional and AutoUpdateMode. Code reading this table must look
        // columns up by name, not by position.
        database.execSQL("CREATE TABLE ManagedApps (" +
            "id INTEGER PRIMARY KEY," +
            "AppId TEXT," +
            "AppName TEXT," +
            "AppIcon BLOB," +
            "Company TEXT," +
            "Description TEXT," +
            "PackageName TEXT," +
            "Version TEXT," +
            "VersionCode INTEGER," +
            "Installed INTEGER," +
            "ImageUrl TEXT," +
            "PackageUrl TEXT," +
            "AppSource INTEGER," +
            "ContainerId INTEGER," +
            "Status INTEGER," +
            "ErrorCode INTEGER," +
            "InstallationId INTEGER," +
            "DownloadId INTEGER," +
            "Optional INTEGER," +
            "AutoUpdateMode INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE IpTableDenyRules (" +
            "id INTEGER PRIMARY KEY," +
            "Rule TEXT," +
            "CreatedTime INTEGER" +
        ");");

        // Checksum, TrustedServers, CACertificateID, UserCertificateID, DomainSuffixes and
        // MacRandomizationSetting sit mid-list here, while steps 48, 55, 56 and 57 append them in
        // upgraded files; no column declares a default, so new rows get NULL unless the writer
        // sets a value.
        database.execSQL("CREATE TABLE WifiConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "Checksum TEXT," +
            "SSID TEXT," +
            "HiddenSSID INTEGER," +
            "MacRandomizationSetting INTEGER," +
            "SecurityType TEXT," +
            "Password TEXT," +
            "UserName TEXT," +
            "UserPassword TEXT," +
            "UserPasswordHash TEXT," +
            "Enterprise INTEGER," +
            "EAPType TEXT," +
            "Identifier TEXT," +
            "InnerAuthentication TEXT," +
            "CACertificateUUID TEXT," +
            "UserCertificateUUID TEXT," +
            "CACertificateID INTEGER," +
            "UserCertificateID INTEGER," +
            "Status INTEGER," +
            "TrustedServers TEXT," +
            "DomainSuffixes TEXT," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE UndeployedApps (" +
            "id INTEGER PRIMARY KEY," +
            "AppId TEXT," +
            "AppName TEXT," +
            "Company TEXT," +
            "Description TEXT," +
            "PackageName TEXT," +
            "Version TEXT," +
            "VersionCode INTEGER," +
            "ImageUrl TEXT" +
            ");"
        );

        database.execSQL("CREATE TABLE ExchangeAccounts (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "Checksum TEXT," +
            "AccountId INTEGER," +
            "AccountName TEXT," +
            "AccountPasswordHash TEXT," +
            "DomainName TEXT," +
            "ServerAddress TEXT," +
            "EmailAddress TEXT," +
            "UseSSL INTEGER," +
            "UseOAuth INTEGER," +
            "DaysToSync INTEGER," +
            "Status INTEGER," +
            "ContainerId INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE ShortcutConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "Name TEXT," +
            "Uri TEXT," +
            "Icon TEXT," +
            "ShortcutType TEXT," +
            "Optional INTEGER," +
            "Status INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        // [Current] is bracket-quoted because CURRENT is an SQL keyword; every statement naming
        // this column must quote it the same way.
        database.execSQL("CREATE TABLE ApnConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "AuthType TEXT," +
            "ApnId INTEGER," +
            "Name TEXT," +
            "Numeric TEXT," +
            "MCC TEXT," +
            "MNC TEXT," +
            "APN TEXT," +
            "User TEXT," +
            "Server TEXT," +
            "Password TEXT," +
            "Proxy TEXT," +
            "Port TEXT," +
            "MMSProxy TEXT," +
            "MMSPort TEXT," +
            "MMSC TEXT," +
            "Type TEXT," +
            "[Current] INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE Messages (" +
            "id INTEGER PRIMARY KEY," +
            "MessageTitle TEXT," +
            "MessageText TEXT," +
            "MessageRead INTEGER," +
            "CreatedTime INTEGER," +
            "ChangedTime INTEGER," +
            "MessageId INTEGER," +
            "Synced INTEGER" +
        ");");

        // Subject through CEPRetryDelay are the seven columns step 46 adds; in an upgraded file
        // they follow every column the table had before that step, so their positions differ from
        // this layout.
        database.execSQL("CREATE TABLE InstalledCertificates (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Name TEXT," +
            "Identifier TEXT," +
            "Thumbprint TEXT," +
            "Issuer TEXT," +
            "Type TEXT," +
            "ValidFrom INTEGER," +
            "ValidTo INTEGER," +
            "Usage INTEGER," +
            "EncodedFile TEXT," +
            "Password TEXT," +
            "Status INTEGER," +
            "Keystore INTEGER," +
            "Subject TEXT," +
            "URL TEXT," +
            "KeySize INTEGER," +
            "KeyType TEXT," +
            "SubjectAltNames TEXT," +
            "CEPRetries INTEGER," +
            "CEPRetryDelay INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        // LockWhenNotCompliant is the column step 40 adds; existing rows in upgraded files hold
        // NULL there.
        database.execSQL("CREATE TABLE PasscodeConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "PasscodeContent INTEGER," +
            "LockWhenNotCompliant INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE RestrictionsConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "Checksum TEXT," +
            "DisplayName TEXT," +
            "Restrictions TEXT," +
            "Status INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE CertificateConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "CertificateUUID TEXT," +
            "CertificateID INTEGER," +
            "Status INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE NotesConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "DaysToSync INTEGER," +
            "MailAddress TEXT," +
            "ServerName TEXT," +
            "ServletPath TEXT," +
            "Username TEXT," +
            "UseSSL INTEGER," +
            "InstallApp INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE VpnConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "Checksum TEXT," +
            "Name TEXT," +
            "Type TEXT," +
            "RemoteHost TEXT," +
            "UserName TEXT," +
            "UserPassword TEXT," +
            "UserPasswordHash TEXT," +
            "SharedSecret TEXT," +
            "EncryptionLevel TEXT," +
            "RouteTraffic INTEGER," +
            "Status INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        // No onUpgrade step alters this table; it carries the APN fields of ApnConfigurations
        // without UUID, Version, DisplayName or the time columns, plus Protocol, RoamingProtocol,
        // CarrierEnabled and Bearer.
        database.execSQL("CREATE TABLE ApnSettings (" +
            "id INTEGER PRIMARY KEY," +
            "AuthType TEXT," +
            "ApnId INTEGER," +
            "Name TEXT," +
            "Numeric TEXT," +
            "MCC TEXT," +
            "MNC TEXT," +
            "APN TEXT," +
            "User TEXT," +
            "Server TEXT," +
            "Password TEXT," +
            "Proxy TEXT," +
            "Port TEXT," +
            "MMSProxy TEXT," +
            "MMSPort TEXT," +
            "MMSC TEXT," +
            "Type TEXT," +
            "[Current] INTEGER," +
            "Protocol TEXT," +
            "RoamingProtocol TEXT," +
            "CarrierEnabled TEXT, " +
            "Bearer TEXT" +
        ");");

        // Checksum comes before AfwManaged here, but an upgraded file has AfwManaged (step 41)
        // before Checksum (step 48), another reason to read columns by name.
        database.execSQL("CREATE TABLE AppSettingsConfiguration (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "Checksum TEXT," +
            "AfwManaged INTEGER," +
            "PackageName TEXT," +
            "Data TEXT" +
        ");");

        database.execSQL("CREATE TABLE BlacklistedApps (" +
            "id INTEGER PRIMARY KEY," +
            "PackageName TEXT," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE WhitelistedApps (" +
            "id INTEGER PRIMARY KEY," +
            "PackageName TEXT," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE Commands (" +
            "id INTEGER PRIMARY KEY," +
            "Data TEXT," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE WebFilterConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Checksum TEXT," +
            "ChangedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE AppPermissionsConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "PackageName TEXT," +
            "Permissions TEXT," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE LockScreenInfoConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "Checksum TEXT," +
            "DisplayName TEXT" +
        ");");

        database.execSQL("CREATE TABLE AppNotificationConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "Checksum TEXT," +
            "PackageNames TEXT," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE SingleAppConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "PackageName TEXT," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        // Information follows Description here; in an upgraded file it is the last column,
        // appended by step 58.
        database.execSQL("CREATE TABLE OptionalConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Identifier TEXT," +
            "Name TEXT," +
            "Description TEXT," +
            "Information TEXT," +
            "PackageUrl TEXT," +
            "ImageUrl TEXT," +
            "ImageData BLOB," +
            "ConfigurationType INTEGER," +
            "Store INTEGER," +
            "Status INTEGER," +
            "Managed INTEGER," +
            "Installed INTEGER" +
        ");");

        database.execSQL("CREATE TABLE MailConfigurations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Version INTEGER," +
            "DisplayName TEXT," +
            "MailAddress TEXT," +
            "Name TEXT," +
            "IncomingProtocol TEXT," +
            "IncomingHostName TEXT," +
            "IncomingPort TEXT," +
            "IncomingUsername TEXT," +
            "IncomingSecurityType INTEGER," +
            "OutgoingHostName TEXT," +
            "OutgoingPort TEXT," +
            "OutgoingUsername TEXT," +
            "OutgoingSecurityType INTEGER," +
            "Status INTEGER," +
            "ChangedTime INTEGER," +
            "CreatedTime INTEGER" +
        ");");

        // Same columns as step 50 creates. Later changes belong in a new onUpgrade step plus here,
        // not in step 50, because files already past 50 never run it again.
        database.execSQL("CREATE TABLE Contents (" +
             "id INTEGER PRIMARY KEY," +
             "ContentId INTEGER," +
             "Name TEXT," +
             "Description TEXT, " +
             "Filename TEXT," +
             "Icon TEXT," +
             "MimeType TEXT," +
             "Size INTEGER," +
             "FormattedSize TEXT," +
             "Date INTEGER," +
             "Checksum TEXT," +
             "GroupId INTEGER" +
        ");");

        database.execSQL("CREATE TABLE ContentIcons (" +
            "id INTEGER PRIMARY KEY," +
            "Name TEXT," +
            "Url TEXT," +
            "Data BLOB" +
        ");");

        database.execSQL("CREATE TABLE ConfigurationUpdates (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "ConfigurationType INTEGER," +
            "Identifier TEXT," +
            "Data TEXT," +
            "CreatedTime INTEGER" +
        ");");

        database.execSQL("CREATE TABLE CertificateInstallations (" +
            "id INTEGER PRIMARY KEY," +
            "UUID TEXT," +
            "Identifier TEXT," +
            "Password TEXT," +
            "Data TEXT," +
            "CreatedTime INTEGER" +
        ");");

        // Last table. Every table created in this method must also appear in clearAllTables and in
        // the drop list at the end of onUpgrade, or a wipe would leave its rows and a rebuild
        // would fail when CREATE TABLE meets an existing table.
        database.execSQL("CREATE TABLE PhoneNumbers (" +
            "id INTEGER PRIMARY KEY," +
            "SimSerialNumber TEXT," +
            "PhoneNumber TEXT, " +
            "CreatedTime INTEGER" +
        ");");
    }

    /**
     * Called by the platform with newVersion 63 when the stored version is lower. Each block runs
     * only when oldVersion equals its number, then increments it so the next block matches. A file
     * at 55 skips 40–54, runs 55 through 62 (eight steps) and ends at 63, so the rebuild below is
     * skipped. Blocks must stay in ascending order or steps would be missed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step brackets its statements in a transaction: setTransactionSuccessful is reached
        // only if every statement succeeded, otherwise endTransaction in finally rolls the step
        // back. Nothing is caught here, so a failure leaves onUpgrade with the increment and all
        // later steps unrun.
        if (oldVersion == 40) {
            try {
                database.beginTransaction();

                // ALTER TABLE ADD with no DEFAULT gives every existing row NULL in the new column.
                String query = "ALTER TABLE PasscodeConfigurations ADD LockWhenNotCompliant INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Incrementing here, after the step's transaction ends, is what lets the 41 block
            // below fire during this same call.
            ++oldVersion;
        }
        if (oldVersion == 41) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE AppSettingsConfiguration ADD AfwManaged INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 42) {
            try {
                database.beginTransaction();

                // Matches the SingleAppConfigurations table onCreate builds, so a file upgraded
                // through this step and a new file get the same columns.
                String query = "CREATE TABLE SingleAppConfigurations (" +
                        "id INTEGER PRIMARY KEY," +
                        "UUID TEXT," +
                        "Version INTEGER," +
                        "PackageName TEXT," +
                        "ChangedTime INTEGER," +
                        "CreatedTime INTEGER" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 43) {
            try {
                database.beginTransaction();

                // Both columns are added in one transaction, so a failure rolls back both; apps
                // already stored get NULL for both times.
                String query = "ALTER TABLE ManagedApps ADD ChangedTime INTEGER";
                database.execSQL(query);
                query = "ALTER TABLE ManagedApps ADD CreatedTime INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 44) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE LockScreenInfoConfigurations ADD Checksum TEXT";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 45) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE ManagedApps ADD Optional INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 46) {
            try {
                database.beginTransaction();

                // All seven columns are added in one transaction; if any ALTER fails, the step
                // rolls back and none of the seven remain.
                String query = "ALTER TABLE InstalledCertificates ADD Subject TEXT";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD URL TEXT";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD KeySize INTEGER";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD KeyType TEXT";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD SubjectAltNames TEXT";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD CEPRetries INTEGER";
                database.execSQL(query);

                query = "ALTER TABLE InstalledCertificates ADD CEPRetryDelay INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 47) {
            try {
                database.beginTransaction();

                // This statement lacks Information, which step 58 adds; putting it here would make
                // step 58 fail on a duplicate column, so this earlier statement stays as it is.
                String query = "CREATE TABLE OptionalConfigurations (" +
                        "id INTEGER PRIMARY KEY," +
                        "UUID TEXT," +
                        "Identifier TEXT," +
                        "Name TEXT," +
                        "Description TEXT," +
                        "PackageUrl TEXT," +
                        "ImageUrl TEXT," +
                        "ImageData BLOB," +
                        "ConfigurationType INTEGER," +
                        "Store INTEGER," +
                        "Status INTEGER," +
                        "Managed INTEGER," +
                        "Installed INTEGER" +
                    ");";
                database.execSQL(query);

                // IF EXISTS keeps these drops from failing on files that never had the tables;
                // onCreate does not create either, and the rebuild below drops them as well.
                query = "DROP TABLE IF EXISTS ManagedContainers";
                database.execSQL(query);

                query = "DROP TABLE IF EXISTS DefaultContainerApps";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 48) {
            try {
                database.beginTransaction();

                // Adds Checksum to four tables in one step; it lands at the end of each, while new
                // files list it among the early columns.
                String query = "ALTER TABLE AppSettingsConfiguration ADD Checksum TEXT";
                database.execSQL(query);

                query = "ALTER TABLE ExchangeAccounts ADD Checksum TEXT";
                database.execSQL(query);

                query = "ALTER TABLE WifiConfigurations ADD Checksum TEXT";
                database.execSQL(query);

                query = "ALTER TABLE VpnConfigurations ADD Checksum TEXT";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 49) {
            try {
                database.beginTransaction();

                String query = "CREATE TABLE MailConfigurations (" +
                        "id INTEGER PRIMARY KEY," +
                        "UUID TEXT," +
                        "Version INTEGER," +
                        "DisplayName TEXT," +
                        "MailAddress TEXT," +
                        "Name TEXT," +
                        "IncomingProtocol TEXT," +
                        "IncomingHostName TEXT," +
                        "IncomingPort TEXT," +
                        "IncomingUsername TEXT," +
                        "IncomingSecurityType INTEGER," +
                        "OutgoingHostName TEXT," +
                        "OutgoingPort TEXT," +
                        "OutgoingUsername TEXT," +
                        "OutgoingSecurityType INTEGER," +
                        "Status INTEGER," +
                        "ChangedTime INTEGER," +
                        "CreatedTime INTEGER" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 50) {
            try {
                database.beginTransaction();

                // Must match the Contents and ContentIcons tables in onCreate; both are created in
                // one step, so a failure leaves neither behind.
                String query = "CREATE TABLE Contents (" +
                        "id INTEGER PRIMARY KEY," +
                        "ContentId INTEGER," +
                        "Name TEXT," +
                        "Description TEXT, " +
                        "Filename TEXT," +
                        "Icon TEXT," +
                        "MimeType TEXT," +
                        "Size INTEGER," +
                        "FormattedSize TEXT," +
                        "Date INTEGER," +
                        "Checksum TEXT," +
                        "GroupId INTEGER" +
                    ");";
                database.execSQL(query);

                query = "CREATE TABLE ContentIcons (" +
                        "id INTEGER PRIMARY KEY," +
                        "Name TEXT," +
                        "Url TEXT," +
                        "Data BLOB" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 51) {
            try {
                database.beginTransaction();

                // Existing accounts get NULL in UseOAuth after this step.
                String query = "ALTER TABLE ExchangeAccounts ADD UseOAuth INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 52) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE RestrictionsConfigurations ADD Status INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 53) {
            try {
                database.beginTransaction();

                // Status must be added before the UPDATE below fills it, or that UPDATE fails on
                // an unknown column.
                String query = "ALTER TABLE ShortcutConfigurations ADD Optional INTEGER";
                database.execSQL(query);
                
                query = "ALTER TABLE ShortcutConfigurations ADD Status INTEGER";
                database.execSQL(query);

                // With no WHERE clause, every shortcut row present at upgrade time gets Status 3;
                // rows inserted later get whatever the writer supplies, NULL if nothing.
                query = "UPDATE ShortcutConfigurations SET Status = 3";
                database.execSQL(query);

                // Also with no WHERE clause, every OptionalConfigurations row present at upgrade
                // time gets ConfigurationType 3, whatever value it held before.
                query = "UPDATE OptionalConfigurations SET ConfigurationType = 3";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 54) {
            try {
                database.beginTransaction();

                // Existing apps get NULL for AutoUpdateMode.
                String query = "ALTER TABLE ManagedApps ADD AutoUpdateMode INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 55) {
            try {
                database.beginTransaction();

                // Four columns across two tables in one transaction; if any fails, all four are
                // rolled back.
                String query = "ALTER TABLE WifiConfigurations ADD TrustedServers TEXT";
                database.execSQL(query);

                query = "ALTER TABLE WifiConfigurations ADD CACertificateID INTEGER";
                database.execSQL(query);

                query = "ALTER TABLE WifiConfigurations ADD UserCertificateID INTEGER";
                database.execSQL(query);

                query = "ALTER TABLE CertificateConfigurations ADD CertificateID INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 56) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE WifiConfigurations ADD DomainSuffixes TEXT";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 57) {
            try {
                database.beginTransaction();

                String query = "ALTER TABLE WifiConfigurations ADD MacRandomizationSetting INTEGER";
                database.execSQL(query);

                // Rows present at upgrade time get 3; onCreate declares no default, so rows in new
                // files get only what the writer sets.
                query = "UPDATE WifiConfigurations SET MacRandomizationSetting = 3";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 58) {
            try {
                database.beginTransaction();

                // Step 47 left this column out; it is appended here, whereas new files place it
                // right after Description.
                String query = "ALTER TABLE OptionalConfigurations ADD Information TEXT";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 59) {
            try {
                database.beginTransaction();

                // Same columns as the ConfigurationUpdates table in onCreate.
                String query = "CREATE TABLE ConfigurationUpdates (" +
                        "id INTEGER PRIMARY KEY," +
                        "UUID TEXT," +
                        "ConfigurationType INTEGER," +
                        "Identifier TEXT," +
                        "Data TEXT," +
                        "CreatedTime INTEGER" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 60) {
            try {
                database.beginTransaction();

                // Same columns as the CertificateInstallations table in onCreate.
                String query = "CREATE TABLE CertificateInstallations (" +
                        "id INTEGER PRIMARY KEY," +
                        "UUID TEXT," +
                        "Identifier TEXT," +
                        "Password TEXT," +
                        "Data TEXT," +
                        "CreatedTime INTEGER" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 61) {
            try {
                database.beginTransaction();

                // Same columns as the PhoneNumbers table in onCreate.
                String query = "CREATE TABLE PhoneNumbers (" +
                        "id INTEGER PRIMARY KEY," +
                        "SimSerialNumber TEXT," +
                        "PhoneNumber TEXT, " +
                        "CreatedTime INTEGER" +
                    ");";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }
        if (oldVersion == 62) {
            try {
                database.beginTransaction();

                // Last step: appends ErrorCode, and with the increment below brings oldVersion to
                // 63, the constructor's version. Raising that version later needs a new block for
                // 63 here, or every upgrade would fall through to the rebuild and lose all rows.
                String query = "ALTER TABLE ManagedApps ADD ErrorCode INTEGER";
                database.execSQL(query);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ++oldVersion;
        }

        // No migration path reached the target version: rebuild the schema from scratch
        if(oldVersion != newVersion) {
            // Reached whenever the stored version matched no block. A file at 35 runs no step,
            // oldVersion stays 35, and every table is dropped and recreated empty, losing all
            // stored rows. IF EXISTS skips tables that a given old file never had.
            database.execSQL("DROP TABLE IF EXISTS UndeployedApps");
            database.execSQL("DROP TABLE IF EXISTS ManagedApps");
            database.execSQL("DROP TABLE IF EXISTS ExchangeAccounts");
            database.execSQL("DROP TABLE IF EXISTS WifiConfigurations");
            database.execSQL("DROP TABLE IF EXISTS ShortcutConfigurations");
            database.execSQL("DROP TABLE IF EXISTS ApnConfigurations");
            database.execSQL("DROP TABLE IF EXISTS Messages");
            database.execSQL("DROP TABLE IF EXISTS IpTableDenyRules");
            database.execSQL("DROP TABLE IF EXISTS InstalledCertificates");
            database.execSQL("DROP TABLE IF EXISTS PasscodeConfigurations");
            database.execSQL("DROP TABLE IF EXISTS RestrictionsConfigurations");
            database.execSQL("DROP TABLE IF EXISTS CertificateConfigurations");
            database.execSQL("DROP TABLE IF EXISTS NotesConfigurations");
            database.execSQL("DROP TABLE IF EXISTS VpnConfigurations");
            database.execSQL("DROP TABLE IF EXISTS ApnSettings");
            // These two tables are no longer created by onCreate but may linger in old files, so
            // they are dropped here too.
            database.execSQL("DROP TABLE IF EXISTS ManagedContainers");
            database.execSQL("DROP TABLE IF EXISTS DefaultContainerApps");
            database.execSQL("DROP TABLE IF EXISTS AppSettingsConfiguration");
            database.execSQL("DROP TABLE IF EXISTS BlacklistedApps");
            database.execSQL("DROP TABLE IF EXISTS WhitelistedApps");
            database.execSQL("DROP TABLE IF EXISTS Commands");
            database.execSQL("DROP TABLE IF EXISTS WebFilterConfigurations");
            database.execSQL("DROP TABLE IF EXISTS AppPermissionsConfigurations");
            database.execSQL("DROP TABLE IF EXISTS LockScreenInfoConfigurations");
            database.execSQL("DROP TABLE IF EXISTS AppNotificationConfigurations");
            database.execSQL("DROP TABLE IF EXISTS SingleAppConfigurations");
            database.execSQL("DROP TABLE IF EXISTS OptionalConfigurations");
            database.execSQL("DROP TABLE IF EXISTS MailConfigurations");
            database.execSQL("DROP TABLE IF EXISTS Contents");
            database.execSQL("DROP TABLE IF EXISTS ContentIcons");
            database.execSQL("DROP TABLE IF EXISTS ConfigurationUpdates");
            database.execSQL("DROP TABLE IF EXISTS CertificateInstallations");
            database.execSQL("DROP TABLE IF EXISTS PhoneNumbers");
            // Rebuilds the version-63 layout on the same handle; the platform records the new
            // version after onUpgrade returns.
            onCreate(database);
        }
    }
}
