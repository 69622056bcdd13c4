// Part of the stand-in for the ActiveAndroid ORM: the table name, columns and CREATE statements
// of a Model class, read from its @Table/@Column annotations, and loading a model from a cursor.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {

    static final String ID_NAME = "Id";

    public static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    /**
     * The @Column fields of type and of its superclasses up to Model.
     */
    static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * boolean, int and long are stored as INTEGER, String as TEXT.
     */
    static void createTable(SQLiteDatabase db, Class<?> type) {
        String tableName = getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName
                + " (" + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name())
                    .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            if (column.unique())
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
        }
        db.execSQL(sql.append(")").toString());

        for (Field field : getColumns(type)) {
            Column column = field.getAnnotation(Column.class);
            if (column.index())
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + column.name()
                        + " ON " + tableName + " (" + column.name() + ")");
        }
    }

    /**
     * A new instance from the no-argument constructor, filled from the cursor's current row. A
     * field whose column is NULL or missing keeps the value the constructor gave it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T load(Class<? extends Model> type, Cursor cursor) {
        try {
            Model entity = type.getDeclaredConstructor().newInstance();
            entity.mId = cursor.getLong(cursor.getColumnIndex(ID_NAME));
            for (Field field : getColumns(type)) {
                int index = cursor.getColumnIndex(getColumnName(field));
                if (index < 0 || cursor.isNull(index))
                    continue;
                Class<?> fieldType = field.getType();
                if (fieldType == boolean.class)
                    field.set(entity, cursor.getInt(index) != 0);
                else if (fieldType == int.class)
                    field.set(entity, cursor.getInt(index));
                else if (fieldType == long.class)
                    field.set(entity, cursor.getLong(index));
                else
                    field.set(entity, cursor.getString(index));
            }
            return (T) entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
