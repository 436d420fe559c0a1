/*
 * Holds one process-wide greenDAO open helper, database and session in static fields; getSession
 * returns null until init has run, and close releases the database and helper.
 */
package ru.calrerel.library.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.brarevel.library.database.DaoMaster;
import ru.brarevel.library.database.DaoSession;

public class DatabaseHolder {
    private static DaoMaster.DevOpenHelper devOpenHelper;
    private static SQLiteDatabase database;
    private static DaoSession session;

    public static void init(Context context) {
        // The database file is named after the app package; greenDAO's DevOpenHelper drops and
        // recreates all tables on a schema upgrade.
        devOpenHelper = new DaoMaster.DevOpenHelper(context, context.getPackageName(), null);
        database = devOpenHelper.getWritableDatabase();
        session = new DaoMaster(database).newSession();
    }

    public static void close() {
        database.close();
        database = null;
        devOpenHelper.close();
        devOpenHelper = null;
    }

    public static DaoSession getSession() {
        return session;
    }
}
