package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Query;

/**
 * Runs queries on one database, each inside its own transaction.
 */
public class DatabaseOperations {

    public interface Operation {
        Object apply(Object sqLiteDatabase);
    }

    private final SQLiteDatabase database;

    public DatabaseOperations(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns the result rows, each column as a string; a statement that yields no rows gives an
     * empty list. A failing query rolls back and throws.
     */
    @SuppressWarnings("unchecked")
    public List<String[]> execute(Query query) {
        Operation operation = OperationFunction.create(this, query);
        database.beginTransaction();
        try {
            Object rows = operation.apply(database);
            // If apply throws, this is skipped, and endTransaction in the finally block rolls the
            // work back before the exception leaves.
            database.setTransactionSuccessful();
            return (List<String[]>) rows;
        } finally {
            database.endTransaction();
        }
    }

    Object runOperation(Query query, SQLiteDatabase db) {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(query.getSql(), query.getArgs());
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // A SQL NULL column comes back as null in the array, so callers must check
                    // each cell, not only the row.
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return rows;
    }
}
