/* Stand-in for the ActiveAndroid ORM (no registry serves it): a row of the class's @Table. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when it was saved or loaded before; returns its id. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.database(getClass());
        Table table = getClass().getAnnotation(Table.class);
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            // Throws on a failed insert, unlike ActiveAndroid, whose insert leaves the id at -1.
            mId = db.insertOrThrow(table.name(), null, values);
        } else {
            db.update(table.name(), values, table.id() + "=?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    /** Fills a new instance of type from the cursor's current row. */
    static <T extends Model> T load(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        T item = type.getDeclaredConstructor().newInstance();
        ((Model) item).mId = cursor.getLong(cursor.getColumnIndexOrThrow(type.getAnnotation(Table.class).id()));
        for (Field field : ActiveAndroid.columns(type)) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            // Other field types stay at their defaults here; ActiveAndroid also reads enums, byte
            // arrays and Model references.
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                continue;
            } else if (t == String.class) {
                field.set(item, cursor.getString(index));
            } else if (t == int.class || t == Integer.class) {
                field.set(item, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(item, cursor.getLong(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(item, cursor.getInt(index) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(item, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(item, cursor.getFloat(index));
            }
        }
        return item;
    }
}
