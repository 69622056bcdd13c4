// Stand-in for the ActiveAndroid ORM's SQLiteUtils: raw SQL on the ORM's database.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {

    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }

    /**
     * Each row of the query becomes a new instance of type.
     */
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql,
            String[] selectionArgs) {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, selectionArgs);
        List<T> entities = new ArrayList<T>();
        try {
            while (cursor.moveToNext())
                entities.add(TableInfo.<T>load(type, cursor));
        } finally {
            cursor.close();
        }
        return entities;
    }
}
