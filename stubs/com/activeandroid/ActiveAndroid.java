// Stand-in for the ActiveAndroid ORM's entry point: opens the SQLite database described by a
// Configuration, creates the model tables that do not exist yet, and hands out the database and
// its transaction calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {

    private static SQLiteOpenHelper sHelper;

    /**
     * Tables are created here, with CREATE TABLE IF NOT EXISTS, on every start, so version
     * changes need no work in the helper; added columns are the app's own migrations.
     * loggingEnabled is accepted and ignored: nothing is logged.
     */
    public static synchronized void initialize(Configuration configuration, boolean loggingEnabled) {
        sHelper = new SQLiteOpenHelper(configuration.mContext, configuration.mDatabaseName, null,
                configuration.mDatabaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase db = sHelper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.mModelClasses)
            TableInfo.createTable(db, type);
    }

    public static synchronized void dispose() {
        sHelper.close();
        sHelper = null;
    }

    public static SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
