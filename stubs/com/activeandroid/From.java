/* Stand-in for the ActiveAndroid ORM (no registry serves it): a query on one table, values as parameters. */
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args;

    public From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    /** The rows read for a Select; for a Delete, the rows are deleted and an empty list comes back. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.database(type);
        String table = type.getAnnotation(Table.class).name();
        List<T> rows = new ArrayList<>();
        if (delete) {
            db.delete(table, where, args);
            return rows;
        }
        try (Cursor cursor = db.query(table, null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add((T) Model.load(type, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
