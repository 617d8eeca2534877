package org.torladex.vpn.app.incognitovpn.storage;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** For tests: Room refuses queries on the main thread, which is the test thread, and its database outlives a test. */
public final class Databases {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static <T> T bg(Callable<T> task) throws Exception {
        return WORKER.submit(task).get(10, TimeUnit.SECONDS);
    }

    /** Closes and drops the database instance an earlier test may have left open. */
    public static void close() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase db = (AppDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }
}
