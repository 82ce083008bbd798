package app.config2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.welnera.mdm.ProcessSingletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unenrolling clears the app's database: every table is emptied, the last ones too. */
@RunWith(RobolectricTestRunner.class)
public class ClearAllTablesTest {

    @Test
    public void clearAllTablesEmptiesEveryTable() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = MdmDatabaseHelper.getInstance(app).getWritableDatabase();
        db.execSQL("INSERT INTO ManagedApps (AppId) VALUES ('com.example.field')");
        db.execSQL("INSERT INTO PhoneNumbers DEFAULT VALUES");

        MdmDatabaseHelper.clearAllTables(app);

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ManagedApps"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "PhoneNumbers"));
    }
}
