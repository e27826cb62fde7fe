/*
 * Keeps events in a SQLite table, missed_app_event, in the file app_event.db inside a "cp" folder
 * under the player directory, and returns them as lists of name/value parameters. The constructor
 * builds the path and makes the folder, then opens one writable handle through the nested helper.
 * On the first open the helper creates the table, or brings it up to schema version 11, using SQL
 * text from MissedAppEventSql. On write, four time and date fields are joined as value::suffix by
 * joinParts; on read, getPart splits them back into two parameters. Every method uses the shared
 * handle, which stays open until close() or finalize.
 */
package app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.starplayer.StarplayerApplication;

import app.device.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissedAppEventDb extends MissedAppEventSql {
    private Context context = null;

    /**
     * Holds the folder path first and the full file path after the constructor appends the file
     * name. The helper reads this field in its super call, so it must be complete before the
     * helper is built.
     */
    private String dbPath = null;
    private SQLiteDatabase database = null;

    /**
     * Opens the file at dbPath and, on first open, creates it at version 11 or migrates it from an
     * older version.
     */
    private class MissedAppEventDbHelper extends SQLiteOpenHelper {
        public MissedAppEventDbHelper(Context context) {
            // Version 11 is the current schema. Opening a file stored at a lower version makes the
            // framework call onUpgrade with that old version.
            super(context, MissedAppEventDb.this.dbPath, null, 11);

            LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "DBHelper");
        }

        public void onCreate(SQLiteDatabase db) {
            LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "DBHelper >>> onCreate");
            // A new file gets the full version 11 table at once, so no ALTER statements run for
            // it.
            db.execSQL(MissedAppEventSql.createMissedAppEventTableSql());
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "DBHelper >>> onUpgrade");
            // Each branch adds only the columns that are missing at that old version, so later
            // branches are shorter. For example, a version 8 file lacks only play_ratio,
            // loopback_playtime and latest_ratio_playtime. Only pairs that end at 11 are matched;
            // any other pair of versions runs no SQL.
            if (oldVersion == 1 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addContentDurationSql());
                db.execSQL(MissedAppEventSql.addLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addLicenseSql());
                db.execSQL(MissedAppEventSql.addDeviceModelSql());
                db.execSQL(MissedAppEventSql.addSumLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                // These two columns come from addColumnSql, so on upgraded files they are UNSIGNED
                // BIG INT with default 0. A freshly created table declares them VARCHAR(32) with
                // default NULL.
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 2 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addLicenseSql());
                db.execSQL(MissedAppEventSql.addDeviceModelSql());
                db.execSQL(MissedAppEventSql.addSumLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 3 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addLicenseSql());
                db.execSQL(MissedAppEventSql.addDeviceModelSql());
                db.execSQL(MissedAppEventSql.addSumLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 4 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addDeviceModelSql());
                db.execSQL(MissedAppEventSql.addSumLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 5 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addSumLatestPlaytimeSql());
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 6 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addUserParamSql());
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 7 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addBeginContentDateSql());
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 8 && newVersion == 11) {
                db.execSQL(MissedAppEventSql.addPlayRatioSql());
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 9 && newVersion == 11) {
                db.execSQL(MissedAppEventDb.addColumnSql("loopback_playtime"));
                db.execSQL(MissedAppEventDb.addColumnSql("latest_ratio_playtime"));
            } else if (oldVersion == 10 && newVersion == 11) {
                // A version 10 file is not migrated. Its table is dropped and rebuilt, so any rows
                // it held are lost.
                db.execSQL("DROP TABLE missed_app_event");
                db.execSQL(MissedAppEventSql.createMissedAppEventTableSql());
            }
        }
    }

    public MissedAppEventDb(Context context) {
        LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "DBMMissedAppEvent");

        this.context = context;

        // Only the folder is built here, so that mkdirs below creates the directory and not a path
        // ending in the file name.
        this.dbPath = StarplayerApplication.getStarPlayerDir() + "/cp";

        File path = new File(this.dbPath);
        // mkdirs also creates any missing parent folders. Its result is not checked; if it fails,
        // the open below is where the error shows.
        if (!path.exists()) {
            path.mkdirs();
        }

        this.dbPath += "/app_event.db";

        // getWritableDatabase is the point where onCreate or onUpgrade runs, so the schema is
        // ready before the constructor returns.
        this.database = new MissedAppEventDbHelper(this.context).getWritableDatabase();

        StarplayerApplication.createNoMediaFile();
    }

    /**
     * Builds an ALTER statement for an integer-typed column with default 0. The name is inserted
     * verbatim. For example, "loopback_playtime" gives "ALTER TABLE missed_app_event ADD COLUMN
     * loopback_playtime UNSIGNED BIG INT DEFAULT 0;".
     */
    public static String addColumnSql(String column)
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s UNSIGNED BIG INT DEFAULT 0;", "missed_app_event", column);
    }

    /**
     * Returns piece index of a "::"-joined value, or null when the value is null or has no such
     * piece. "120::45" gives "120" at 0 and "45" at 1. "120" gives null at 1 through the caught
     * exception. String.split drops trailing empty pieces, so "120::" also gives null at 1.
     */
    private String getPart(String value, int index)
    {
        try
        {
            if (value != null) {
                return value.split("::")[index];
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
        return null;
    }

    /**
     * Reverses getPart. For example, "120" with "45" becomes "120::45". A null suffix stores the
     * value alone, which reads back with a null second part. A null value with a suffix becomes
     * "null::45", because string concatenation writes null as the text "null".
     */
    private String joinParts(String value, String suffix)
    {
        return suffix != null ? value + "::" + suffix : value;
    }

    /**
     * Closes the handle when the object is collected. Because close() checks isOpen, an earlier
     * explicit close does no harm here.
     */
    protected void finalize()
            throws Throwable
    {
        LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "finalize");

        close();

        super.finalize();
    }

    /**
     * Maps each argument to the column of the same meaning. Four value/suffix pairs are stored as
     * one joined column each. The play_ratio column is not written. Returns true only when insert
     * gives a row id; insert gives -1 on failure. A null in any NOT NULL column (event_url, event,
     * license, user_id, device_id) makes the insert fail and return false.
     */
    public boolean addMissedAppEvent(String eventUrl, String eventType, String license, String userId, String userParam, String deviceId, String deviceModel, String osVersion, String appVersion, String state, String contentId, String contentUrl, String playType, String playTime, String latestPlayTime, String sumLatestPlayTime, String playTime_suffix, String latestPlayTime_suffix, String sumLatestPlayTime_suffix, String currentPosition, String contentDuration, String date, String beginContentDate, String beginContentDate_suffix, String latestRatioPlaytime, String loopbackPlaytime)
    {
        LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "addMissedAppEvent");

        ContentValues contentValues = new ContentValues();
        contentValues.put("event_url", eventUrl);
        contentValues.put("event", eventType);
        contentValues.put("license", license);
        contentValues.put("user_id", userId);
        contentValues.put("user_param", userParam);
        contentValues.put("device_id", deviceId);
        contentValues.put("device_model", deviceModel);
        contentValues.put("os_version", osVersion);
        contentValues.put("app_version", appVersion);
        contentValues.put("state", state);
        contentValues.put("content_id", contentId);
        contentValues.put("content_url", contentUrl);
        contentValues.put("play_type", playType);
        contentValues.put("play_time", joinParts(playTime, playTime_suffix));
        contentValues.put("latest_playtime", joinParts(latestPlayTime, latestPlayTime_suffix));
        contentValues.put("sum_latest_playtime", joinParts(sumLatestPlayTime, sumLatestPlayTime_suffix));
        contentValues.put("current_position", currentPosition);
        contentValues.put("content_duration", contentDuration);
        contentValues.put("date", date);
        // The suffix stored here is what getMissedAppEvents later reports under the name
        // "play_ratio".
        contentValues.put("begin_content_date", joinParts(beginContentDate, beginContentDate_suffix));
        contentValues.put("latest_ratio_playtime", latestRatioPlaytime);
        contentValues.put("loopback_playtime", loopbackPlaytime);
        return -1L < this.database.insert("missed_app_event", null, contentValues);
    }

    public void close()
    {
        // The isOpen guard lets both close() and finalize run without calling close on a handle
        // that is already closed.
        if (this.database.isOpen()) {
            this.database.close();
        }
    }

    /**
     * Returns the largest date among rows that match the event, license and content id. An
     * aggregate query always returns one row, so moveToFirst succeeds even when nothing matches,
     * and the result is then null. The date column holds text, so MAX compares strings; the result
     * follows time order only if the stored format sorts that way.
     */
    public String getMaxDate2(String eventType, String license, String contentId)
    {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), "DBMMissedAppEvent", "getMaxDate()");
        String result = null;
        String[] columns = new String[1];
        columns[0] = "MAX(DATE)";

        // The values are bound through ? placeholders, so only the fixed column names are built
        // into the SQL.
        String whereArgs = String.format("%s=? AND %s=? AND %s=?", new Object[]{"event", "license", "content_id"});

        String[] whereArgsValue = { eventType, license, contentId };

        Cursor cursor = this.database.query("missed_app_event", columns, whereArgs, whereArgsValue, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Works like getMaxDate2 but uses MIN, giving the earliest matching date, or null when no row
     * matches.
     */
    public String getMinDate(String eventType, String license, String contentId)
    {
        LogHelper.logErrorSkipped(Boolean.valueOf(true), "DBMMissedAppEvent", "getMaxDate()");
        String result = null;
        String[] columns = new String[1];
        columns[0] = "MIN(DATE)";

        String whereArgs = String.format("%s=? AND %s=? AND %s=?", new Object[]{"event", "license", "content_id"});

        String[] whereArgsValue = { eventType, license, contentId };

        Cursor cursor = this.database.query("missed_app_event", columns, whereArgs, whereArgsValue, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Reads every row, with no filter or order. It returns null, not an empty list, when the table
     * is empty. Each entry holds "idx" as an Integer, "event_url", and "params": a flat String
     * array of alternating names and values.
     */
    public List<Map<String, Object>> getMissedAppEvents()
    {
        String[] columns = { "idx", "event_url", "event", "license", "user_id", "user_param", "device_id", "device_model", "os_version", "app_version", "state", "content_id", "content_url", "play_type", "play_time", "latest_playtime", "sum_latest_playtime", "current_position", "content_duration", "date", "begin_content_date", "latest_ratio_playtime", "loopback_playtime" };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String selection = null;
        String[] selectionArgs = null;
        List<Map<String, Object>> result = null;
        Map<String, Object> entry = null;

        LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "getMissedAppEvents");
        Cursor cursor = this.database.query("missed_app_event", columns, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor.moveToFirst()) {
            result = new ArrayList<Map<String, Object>>();

            try {
                do
                {
                    entry = new HashMap<String, Object>();
                    // Index 0 can be used because idx is the first entry in columns.
                    entry.put("idx", cursor.getInt(0));
                    entry.put("event_url", cursor.getString(cursor.getColumnIndex("event_url")));

                    // Each joined column is split into two parameters. The first part keeps the
                    // column name and the second part gets the name plus "2", as in play_time and
                    // play_time2.
                    String play_time = cursor.getString(cursor.getColumnIndex("play_time"));
                    String play_time1 = getPart(play_time, 0);
                    String play_time2 = getPart(play_time, 1);

                    String latest_playtime = cursor.getString(cursor.getColumnIndex("latest_playtime"));
                    String latest_playtime1 = getPart(latest_playtime, 0);
                    String latest_playtime2 = getPart(latest_playtime, 1);

                    String sum_latest_playtime = cursor.getString(cursor.getColumnIndex("sum_latest_playtime"));
                    String sum_latest_playtime1 = getPart(sum_latest_playtime, 0);
                    String sum_latest_playtime2 = getPart(sum_latest_playtime, 1);

                    String begin_content_date = cursor.getString(cursor.getColumnIndex("begin_content_date"));
                    String begin_content_date1 = getPart(begin_content_date, 0);
                    String begin_content_date2 = getPart(begin_content_date, 1);

                    // The names and values alternate, so even positions are names. The second part
                    // of begin_content_date goes out as "play_ratio", and "online" is always "no".
                    // The stored play_ratio column is not read.
                    String[] values = new String[] { "event", cursor.getString(cursor.getColumnIndex("event")), "license", cursor.getString(cursor.getColumnIndex("license")), "user_id", cursor.getString(cursor.getColumnIndex("user_id")), "user_param", cursor.getString(cursor.getColumnIndex("user_param")), "device_id", cursor.getString(cursor.getColumnIndex("device_id")), "device_model", cursor.getString(cursor.getColumnIndex("device_model")), "os_version", cursor.getString(cursor.getColumnIndex("os_version")), "app_version", cursor.getString(cursor.getColumnIndex("app_version")), "state", cursor.getString(cursor.getColumnIndex("state")), "content_id", cursor.getString(cursor.getColumnIndex("content_id")), "content_url", cursor.getString(cursor.getColumnIndex("content_url")), "play_type", cursor.getString(cursor.getColumnIndex("play_type")), "play_time", play_time1, "play_time2", play_time2, "latest_playtime", latest_playtime1, "latest_playtime2", latest_playtime2, "sum_latest_playtime", sum_latest_playtime1, "sum_latest_playtime2", sum_latest_playtime2, "current_position", cursor.getString(cursor.getColumnIndex("current_position")), "content_duration", cursor.getString(cursor.getColumnIndex("content_duration")), "date", cursor.getString(cursor.getColumnIndex("date")), "begin_content_date", begin_content_date1, "play_ratio", begin_content_date2, "online", "no", "latest_ratio_playtime", cursor.getString(cursor.getColumnIndex("latest_ratio_playtime")), "loopback_playtime", cursor.getString(cursor.getColumnIndex("loopback_playtime")) };

                    entry.put("params", values);

                    result.add(entry);
                } while (cursor.moveToNext());
            }
            catch (IllegalStateException e)
            {
                // On this exception the cursor is closed and null is returned, so rows already
                // collected are discarded.
                cursor.close();

                return null;
            }
        }

        cursor.close();

        return result;
    }

    /**
     * Deletes the row whose idx matches, using the "idx" value that getMissedAppEvents puts in
     * each entry. Returns true only if a row was deleted; an unknown idx gives false.
     */
    public boolean removeMissedAppEvent(int idx)
    {
        LogHelper.logErrorSkipped(true, "DBMMissedAppEvent", "removeContents");

        String whereClause = "idx=?";

        String[] whereArgs = { String.valueOf(idx) };

        return this.database.delete("missed_app_event", whereClause, whereArgs) > 0;
    }
}
