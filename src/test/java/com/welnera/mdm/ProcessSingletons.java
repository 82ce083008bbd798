package com.welnera.mdm;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test an application of its own but keeps static fields: the process-wide
 * singletons that hold the previous test's application (WorkManager, the app's database helper,
 * CommandHandler, androidx's AndroidViewModelFactory that hands the application to the app's view
 * models) are dropped before a test, and Play services reads the app's manifest again (it keeps the
 * package manager of the application it saw first).
 */
public final class ProcessSingletons {
    public static void reset() throws Exception {
        clear("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clear("app.config2.MdmDatabaseHelper", "instance");
        clear("app.config.CommandHandler", "instance");
        clear("androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory", "sInstance");
        Object wrappers = field("com.google.android.gms.common.wrappers.Wrappers", "zza").get(null);
        field("com.google.android.gms.common.wrappers.Wrappers", "zzb").set(wrappers, null);
        field("com.google.android.gms.common.internal.zzah", "zzb").setBoolean(null, false);
        // WorkManager runs work only in the app's default process, which it tells by this name.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
    }

    private static void clear(String className, String fieldName) throws Exception {
        field(className, fieldName).set(null, null);
    }

    private static Field field(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
