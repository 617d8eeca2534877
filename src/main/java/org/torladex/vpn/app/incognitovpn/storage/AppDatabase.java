/*
 * Keeps one Room database per process, named app_database and built lazily from the application
 * context rather than the caller's context, and hands out the alert and record DAOs from it.
 */
package org.torladex.vpn.app.incognitovpn.storage;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.alert.AlertDao;
import app.alert.RecordDao;

/**
 * Holds the Alert and RecordData tables. Room.databaseBuilder loads AppDatabase_Impl for it.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // Checked again under the lock, so two threads that both saw null do not each
                // build a database.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }

    public abstract AlertDao getRequestDao();

    public abstract RecordDao getCounterDao();
}
