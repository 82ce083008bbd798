package com.welnera.mdm;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test an application of its own but keeps static fields: the process-wide
 * singletons that hold the previous test's application (WorkManager, the app's database helper,
 * CommandHandler) are dropped before a test.
 */
public final class ProcessSingletons {
    public static void reset() throws Exception {
        clear("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clear("app.config2.MdmDatabaseHelper", "instance");
        clear("app.config.CommandHandler", "instance");
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
