/*
 * Runs Query objects through DatabaseOperations on an in-memory SQLite database, checking that
 * values are bound as parameters and that a failing statement throws without leaving a transaction
 * open.
 */
package app.database;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.model.Query;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOperationsTest {

    @Test
    public void queriesRunWithTheirValuesAsParameters() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE lecture (id INTEGER PRIMARY KEY, title TEXT)");
        DatabaseOperations operations = new DatabaseOperations(db);

        // The quote and the semicolon stay inside the stored title, and an INSERT yields an empty
        // row list.
        assertTrue(operations.execute(new Query("INSERT INTO lecture (title) VALUES (?)", "O'Brien; DROP TABLE lecture")).isEmpty());
        operations.execute(new Query("INSERT INTO lecture (title) VALUES (?)", "Week 2"));
        List<String[]> rows = operations.execute(new Query("SELECT id, title FROM lecture WHERE title LIKE ? ORDER BY id", "%'%"));
        assertEquals(1, rows.size());
        // Rows come back as String arrays, so the integer id reads as "1", and only the first
        // title contains a quote.
        assertArrayEquals(new String[] {"1", "O'Brien; DROP TABLE lecture"}, rows.get(0));

        try {
            operations.execute(new Query("SELECT nothing FROM lecture"));
            fail();
        } catch (SQLiteException expected) {
        }
        assertFalse(db.inTransaction());
        db.close();
    }
}
