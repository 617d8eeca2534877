/*
 * Supplies the concrete database that Room.databaseBuilder instantiates. It builds the SQLite open
 * helper, whose RoomOpenHelper wraps AlertSchemaCallback at version 1. It tracks changes to the
 * Alert and RecordData tables so that observed queries refresh, and it creates each DAO once, on
 * first use. AlertSchemaCallback calls onDatabaseOpened when the database opens, which gives
 * RoomDatabase the connection and starts the invalidation tracker on it.
 */
package org.torladex.vpn.app.incognitovpn.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.alert.AlertDao;
import app.alert.AlertDaoImpl;
import app.alert.AlertSchemaCallback;
import app.alert.RecordDao;
import app.alert.RecordDaoImpl;

/**
 * The implementation Room.databaseBuilder finds by name; written as Room's generated class would be.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile AlertDao _alertDao;

    private volatile RecordDao _recordDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The string is the schema identity hash that RoomOpenHelper compares with the one kept in
        // room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration,
                new AlertSchemaCallback(this, 1), "cb4637f7266dfaede431bad4a9ed13b1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Called by AlertSchemaCallback.onOpen.
     */
    public void onDatabaseOpened(SupportSQLiteDatabase db) {
        // The connection is stored before the tracker is initialised, since the tracker works on
        // this same database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the created tables exactly, or observers of those tables are
        // never told of changes.
        return new InvalidationTracker(this, "Alert", "RecordData");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Alert`");
            _db.execSQL("DELETE FROM `RecordData`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The write-ahead log is checkpointed once the transaction has ended, and VACUUM runs
            // only when no outer transaction is open, because SQLite refuses VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AlertDao getRequestDao() {
        // Double-checked: the volatile read skips the lock once the DAO exists, and the check
        // under the lock keeps two threads from creating two DAOs.
        if (_alertDao != null) {
            return _alertDao;
        }
        synchronized (this) {
            if (_alertDao == null) {
                _alertDao = new AlertDaoImpl(this);
            }
            return _alertDao;
        }
    }

    @Override
    public RecordDao getCounterDao() {
        if (_recordDao != null) {
            return _recordDao;
        }
        synchronized (this) {
            if (_recordDao == null) {
                _recordDao = new RecordDaoImpl(this);
            }
            return _recordDao;
        }
    }
}
