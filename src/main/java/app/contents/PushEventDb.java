/*
 * Keeps push notification records in the push_event table, in push_event.db inside the same "cp"
 * folder that MissedAppEventDb uses. Rows are found by the pair of cp_id and push_id. addPushInfo
 * stores a PushInfo, getPushInfo rebuilds one from the first matching row, updatePushFlag rewrites
 * push_flag, and removePush deletes matches. Exceptions from these calls are logged and become
 * false or null, not thrown.
 */
package app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.starplayer.StarplayerApplication;

import app.data.PushInfo;
import app.device.LogHelper;

import java.io.File;

public class PushEventDb extends PushEventSql
{
    private Context context = null;

    private String dbPath = null;
    private SQLiteDatabase database = null;

    private class PushEventDbHelper extends SQLiteOpenHelper {
        public PushEventDbHelper(Context context) {
            // Version 4. Because onUpgrade only logs, an older file keeps its existing table
            // unchanged.
            super(context, PushEventDb.this.dbPath, null, 4);

            LogHelper.logErrorSkipped(true, "DBMPush", "DBHelper");
        }

        public void onCreate(SQLiteDatabase db) {
            LogHelper.logErrorSkipped(true, "DBMPush", "DBHelper >>> onCreate");

            db.execSQL(PushEventSql.createPushEventTableSql());
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogHelper.logErrorSkipped(true, "DBMPush", "DBHelper >>> onUpgrade");
        }
    }

    public PushEventDb(Context context) {
        LogHelper.logErrorSkipped(true, "DBMPush", "DBMPush");

        this.context = context;

        this.dbPath = StarplayerApplication.getStarPlayerDir() + "/cp";

        File path = new File(this.dbPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        this.dbPath += "/push_event.db";

        // Opening here runs onCreate for a new file, so the table exists before any other method
        // is called.
        this.database = new PushEventDbHelper(this.context).getWritableDatabase();

        StarplayerApplication.createNoMediaFile();
    }

    public boolean addPushInfo(PushInfo pushInfo) {
        LogHelper.logErrorSkipped(true, "DBMPush", "addPushInfo");

        ContentValues values = new ContentValues();
        // The license key is stored in cp_id, and every lookup, update and delete matches
        // licenseKey against that column.
        values.put("cp_id", pushInfo.getLicenseKey());
        values.put("push_id", pushInfo.getPushId());
        values.put("push_url", pushInfo.getUrl());
        values.put("push_message", pushInfo.getMessage());
        values.put("push_type", pushInfo.getType());
        values.put("push_access_date", pushInfo.getPushAccessDateString());
        values.put("push_flag", pushInfo.getSkipFlag());

        boolean result = false;
        try {
            // The table has no unique key, so adding the same cp_id and push_id twice stores two
            // rows. Failure shows as -1 from insert, or as a caught exception; both give false.
            result = -1L < this.database.insert("push_event", null, values);
        } catch (Exception e) {
            LogHelper.logExceptionSkipped(true, "DBMPush", e);
        }

        return result;
    }

    public void close() {
        if (this.database.isOpen())
            this.database.close();
    }

    public PushInfo getPushInfo(String licenseKey, String push_id)
    {
        LogHelper.logErrorSkipped(true, "DBMPush", "getPushInfo: " + licenseKey + ", " + push_id);
        PushInfo pushInfo = null;

        String[] columns = { "cp_id", "push_id", "push_url", "push_message", "push_type", "push_access_date", "push_flag" };
        String selection = String.format("%s=? AND %s=?", "cp_id", "push_id");

        String[] selectionArgs = { licenseKey, push_id };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = this.database.query("push_event", columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            // Only the first matching row is used. When no row matches, null is returned.
            if (cursor.moveToFirst()) {
                pushInfo = new PushInfo();

                pushInfo.setLicenseKey(cursor.getString(0));
                pushInfo.setPushId(cursor.getString(1));
                pushInfo.setUrl(cursor.getString(2));
                pushInfo.setMessage(cursor.getString(3));
                pushInfo.setType(cursor.getString(4));
                pushInfo.setPushAccessDate(cursor.getString(5));
                pushInfo.setSkipFlag(cursor.getString(6));
            }
        }
        catch (Exception e) {
            LogHelper.logExceptionSkipped(true, "DBMPush", e);
        }

        // The cursor is closed after the try block, so it is closed even when reading a column
        // throws.
        cursor.close();

        return pushInfo;
    }

    public boolean removePush(String licenseKey, String push_id) {
        LogHelper.logErrorSkipped(true, "DBMPush", "removePush");
        boolean isRemoved = false;

        String whereClause = String.format("%s=? AND %s=?", "cp_id", "push_id");

        String[] whereArgs = { licenseKey, push_id };
        try
        {
            // Deletes every row with this pair, so duplicate rows are removed together. Returns
            // true if at least one row was removed.
            if (this.database.delete("push_event", whereClause, whereArgs) > 0) {
                isRemoved = true;
            }

        }
        catch (Exception e) {
            LogHelper.logExceptionSkipped(true, "DBMPush", e);

            isRemoved = false;
        }

        return isRemoved;
    }

    protected void finalize()
            throws Throwable
    {
        LogHelper.logErrorSkipped(true, "DBMPush", "finalize");

        close();

        super.finalize();
    }

    public boolean updatePushFlag(String licenseKey, String push_id, String push_flag)
    {
        LogHelper.logErrorSkipped(true, "DBMPush", "updatePushFlag");

        ContentValues values = new ContentValues();
        values.put("push_flag", push_flag);

        String whereClause = String.format("%s=? AND %s=?", "cp_id", "push_id");

        String[] whereArgs = { licenseKey, push_id };

        boolean result = false;
        try {
            // Updates every row with this pair. Returns true if at least one row changed, and
            // false when none matched or an exception was caught.
            result = 0 < this.database.update("push_event", values, whereClause, whereArgs);
        } catch (Exception e) {
            LogHelper.logExceptionSkipped(true, "DBMPush", e);
        }

        return result;
    }
}
