// Stand-in for the ActiveAndroid ORM's Model: a row of the table its subclass is annotated with,
// identified by the Id column. No entity cache: every load builds a new instance.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;

public abstract class Model {

    Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates it. Returns the id, which is -1
     * when the insert failed.
     */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : TableInfo.getColumns(getClass())) {
                String name = TableInfo.getColumnName(field);
                Object value = field.get(this);
                if (value == null)
                    values.putNull(name);
                else if (value instanceof Boolean)
                    values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Integer)
                    values.put(name, (Integer) value);
                else if (value instanceof Long)
                    values.put(name, (Long) value);
                else
                    values.put(name, (String) value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        String tableName = TableInfo.getTableName(getClass());
        if (mId == null)
            mId = ActiveAndroid.getDatabase().insert(tableName, null, values);
        else
            ActiveAndroid.getDatabase().update(tableName, values, TableInfo.ID_NAME + "=?",
                    new String[] { mId.toString() });
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.getTableName(getClass()),
                TableInfo.ID_NAME + "=?", new String[] { mId.toString() });
    }

    public static <T extends Model> T load(Class<? extends Model> type, long id) {
        return new Select().from(type).where(TableInfo.ID_NAME + "=?", id).executeSingle();
    }

    public static void delete(Class<? extends Model> type, long id) {
        new Delete().from(type).where(TableInfo.ID_NAME + "=?", id).execute();
    }

    @Override
    public String toString() {
        return TableInfo.getTableName(getClass()) + "@" + mId;
    }
}
