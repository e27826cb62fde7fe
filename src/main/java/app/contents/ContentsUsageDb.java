/*
 * Keeps per-user, per-content playback usage in a SQLite file: recent play positions in
 * recent_contents_list, and favorites with thumbnail files in favorite_list. The constructor
 * derives a directory from an MD5 of the user and content keys, creates it, and opens the database
 * there through the inner helper, whose onCreate builds both tables from UsageSchema. All methods
 * share the one SQLiteDatabase in database, so none may run after closeDatabase. Recent rows are
 * matched by user, content and play type; favorites by content id, and deleting a favorite also
 * deletes its thumbnail file.
 */
package app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.starplayer.StarplayerApplication;
import com.tellalio.starplayer.vlc.gui.video.FavoriteList;
import app.crypto.Md5Hash;
import app.device.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentsUsageDb extends UsageSchema {
    /**
     * Opens schema version 1 at dbPath; it reads the outer field, so the outer constructor must
     * set dbPath before creating it, or the helper gets a null name and SQLiteOpenHelper opens an
     * in-memory database instead.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, dbPath, null, 1);

            LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "DBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "DBHelper >>> onCreate");

            // Runs only when the file holds no database yet, creating both usage tables; later
            // opens skip it.
            db.execSQL(createFavoriteTable());
            db.execSQL(createRecentTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // With the version fixed at 1 this is not reached; raising the version without adding
            // statements here would leave the schema unchanged.
            LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "DBHelper >>> onUpgrade");
        }
    }

    private Context context = null;
    private String dbPath = null;
    private String contentsDir = null;
    private String userKey = null;
    private String contentKey = null;
    private String favoriteDir = null;
    private SQLiteDatabase database = null;

    public ContentsUsageDb(Context _context, String _userKey, String _contentKey) {
        LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "DBMContentsUsage");

        context = _context;
        userKey = _userKey;
        contentKey = _contentKey;

        // The directory name is the hex MD5 of userKey followed by contentKey, so each pair gets
        // its own folder and database; it is rooted in the application context's files dir, not in
        // _context.
        contentsDir = StarplayerApplication.getAppContext().getFilesDir() + "/contents/" + Md5Hash.toHex(Md5Hash.md5(userKey + contentKey));

        favoriteDir = contentsDir + "/favorite";
        File dirFavorite = new File(favoriteDir);
        if (!dirFavorite.exists()) {
            // mkdirs also creates contentsDir, the parent of the database file, which must exist
            // before getWritableDatabase opens it.
            dirFavorite.mkdirs();
        }

        dbPath = contentsDir + "/" + "contents_usage.db";

        DbHelper dbHelper = new DbHelper(context);
        // Opening here creates the tables on first use; the handle stays open until closeDatabase
        // or finalize.
        database = dbHelper.getWritableDatabase();

        StarplayerApplication.createNoMediaFile();
    }

    /**
     * Upserts the recent row for this user, content and play type. Returns the row's fid after an
     * insert or update, -1 when the inserted row cannot be read back, as after a failed insert,
     * and 0 when the update matched no row. Example: an existing row with fid 7 is updated and 7
     * is returned.
     */
    public int saveRecentPlay(String userId, String contentId, String playType, long lastPlayPosition, long totalPlayTime) {
        int result = 0;

        Map<String, Long> recent = findRecentEntry(userId, contentId, playType);
        if (recent == null) {
            // Insert
            ContentValues insertValues = new ContentValues();
            insertValues.put("userId", userId);
            insertValues.put("contentId", contentId);
            insertValues.put("play_type", playType);
            insertValues.put("last_play_position", lastPlayPosition);
            insertValues.put("total_play_time", totalPlayTime);

            // Local time in a fixed, zero-padded format, so getRecentList can sort update_date as
            // text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            insertValues.put("update_date", sdf.format(new Date()));

            long newId = database.insert("recent_contents_list", null, insertValues);

            String[] projection = {"fid"};
            String selection = "ROWID=?";
            String[] selectionArgs = {String.valueOf(newId)};
            // fid is an INTEGER PRIMARY KEY, so it aliases ROWID and this reads back the same
            // number; when insert failed newId is -1, no row matches and the result is -1.
            Cursor cursor = database.query(
                    "recent_contents_list", projection, selection,
                    selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            } else {
                result = -1;
            }
            cursor.close();
        } else {
            // Update
            long fid = recent.get("fid");
            ContentValues updateValues = new ContentValues();
            updateValues.put("last_play_position", lastPlayPosition);
            updateValues.put("total_play_time", totalPlayTime);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            updateValues.put("update_date", sdf.format(new Date()));

            String whereClause = "fid=?";
            String _fid = Long.valueOf(fid).toString();
            String[] whereArgs = {_fid};

            // Only position, total time and date change; userId, contentId and play_type keep
            // their values.
            int count = database.update("recent_contents_list", updateValues, whereClause, whereArgs);
            if (count > 0) {
                result = (int) fid;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Inserts a favorite for this content id with its file path and position and returns its fid,
     * read back through ROWID as in saveRecentPlay, or -1 if no row is found. No lookup is done
     * first, so the same path can be added more than once.
     */
    public int addFavorite(String id, String filePath, long filePos) {
        int newFavoriteId = 0;

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("fpath", filePath);
        values.put("fpos", filePos);

        long newId = database.insert("favorite_list", null, values);

        String[] projection = {"fid"};
        String selection = "ROWID=?";
        String[] selectionArgs = {String.valueOf(newId)};
        Cursor cursor = database.query(
                "favorite_list", projection, selection,
                selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            newFavoriteId = cursor.getInt(0);
        } else {
            newFavoriteId = -1;
        }
        cursor.close();

        return newFavoriteId;
    }

    public void closeDatabase() {
        // The isOpen check makes repeated calls, such as an explicit close followed by finalize,
        // do nothing.
        if (database.isOpen()) {
            database.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "finalize");

        closeDatabase();

        super.finalize();
    }

    /**
     * Returns the first matching row as a map with keys fid, last_play_position and
     * total_play_time, or null when none matches; saveRecentPlay uses null to choose between
     * insert and update.
     */
    public Map<String, Long> findRecentEntry(final String userId, final String contentId, final String playType) {
        Map<String, Long> result = null;

        String[] projection = {
                "fid",
                "last_play_position",
                "total_play_time"
        };
        String selection = String.format("%s=? AND %s=? AND %s=?", "userId", "contentId", "play_type");
        String[] selectionArgs = {userId, contentId, playType};

        Cursor cursor = database.query(
                "recent_contents_list", projection, selection,
                selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            long fid = cursor.getLong(0);
            long lastPlayPosition = cursor.getLong(1);
            long totalPlayTime = cursor.getLong(2);

            result = new HashMap<String, Long>();
            result.put("fid", fid);
            result.put("last_play_position", lastPlayPosition);
            result.put("total_play_time", totalPlayTime);
        }
        cursor.close();

        return result;
    }

    /**
     * Collects every favorite whose id equals the given id, in the order the cursor returns them.
     */
    public FavoriteList getFavorites(String id) {
        String[] projection = {
                "fid",
                "fpath",
                "fpos"
        };

        String selection = "id=?";
        String[] selectionArgs = {id};

        Cursor cursor = database.query(
                "favorite_list", projection, selection,
                selectionArgs, null, null, null);

        // Stays null when no row matches, so callers get null rather than an empty list and must
        // check for it, as removeContent does.
        FavoriteList favorites = null;
        if (cursor.moveToFirst()) {
            favorites = new FavoriteList();
            do {
                int fid = cursor.getInt(0);
                String fpath = cursor.getString(1);
                long fpos = cursor.getLong(2);
                favorites.addEntry(fid, fpath, fpos);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return favorites;
    }

    /**
     * Only builds a path in the favorite directory named by the current time in milliseconds; it
     * creates no file.
     */
    public String newFavoriteThumbnailPath() {
        String path = favoriteDir + "/" + System.currentTimeMillis() + ".png";
        LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "getNewFavoriteThumbnailPath: " + path);
        return path;
    }

    /**
     * Returns up to maxCount recent rows for the user, newest update_date first, each as a map of
     * contentId, position, total time and date string; null when there are none.
     */
    public List<Map<String, Object>> getRecentList(String userId, int maxCount) {
        List<Map<String, Object>> recentList = null;

        String[] projection = {
                "contentId",
                "last_play_position",
                "total_play_time",
                "update_date"
        };

        String selection = String.format("%s=? AND %s=?", "userId", "play_type");
        // Only rows saved with play type download are listed.
        String[] selectionArgs = {userId, "download"};

        String orderBy = String.format("%s DESC", "update_date");
        // Passed to SQLite as LIMIT, where a negative value means no limit.
        String limit = Integer.toString(maxCount);
        Cursor cursor = database.query("recent_contents_list", projection, selection, selectionArgs, null, null, orderBy, limit);

        if (cursor.moveToFirst()) {
            recentList = new ArrayList<Map<String, Object>>();
            do {
                String contentId = cursor.getString(0);
                long lastPlayPosition = cursor.getLong(1);
                long totalPlayTime = cursor.getLong(2);
                String updateDate = cursor.getString(3);

                Map<String, Object> recentItem = new HashMap<String, Object>();
                recentItem.put("contentId", contentId);
                recentItem.put("last_play_position", lastPlayPosition);
                recentItem.put("total_play_time", totalPlayTime);
                recentItem.put("update_date", updateDate);

                LogHelper.logErrorSkipped(Boolean.TRUE, "DBMContentsUsage", "Recent item: " + recentItem);
                recentList.add(recentItem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return recentList;
    }

    public void removeContent(String contentId, String userId, String playType) {
        // Remove favorites
        FavoriteList favoriteList = getFavorites(contentId);
        if (favoriteList != null) {
            for (FavoriteList.FavoriteEntry entry : favoriteList.getEntries()) {
                deleteFavorite(entry.id);
            }
        }

        // Remove recent play item
        deleteRecent(userId, contentId, playType);
    }

    /**
     * Returns true when at least one row with this user, content and play type was deleted.
     */
    public boolean deleteRecent(String userId, String contentId, String playType) {
        boolean result = false;

        String selection = String.format("%s=? AND %s=? AND %s=?", "userId", "contentId", "play_type");
        String[] selectionArgs = {userId, contentId, playType};
        int deletedCount = database.delete("recent_contents_list", selection, selectionArgs);
        if (deletedCount > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Deletes one favorite by fid: reads its path, deletes that file, then deletes the row.
     * Returns false and touches nothing when no row has this fid.
     */
    public boolean deleteFavorite(int fId) {
        boolean result = false;

        String filePath = null;

        String[] projection = {"fpath"};
        String selection = "fid=?";
        String[] selectionArgs = {String.valueOf(fId)};

        Cursor cursor = database.query(
                "favorite_list", projection, selection,
                selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(0);
        }
        cursor.close();

        if (filePath == null) {
            return result;
        }

        File fp = new File(filePath);
        // The row deletion below runs whether or not this file delete succeeds.
        fp.delete();

        int deletedCount = database.delete("favorite_list", selection, selectionArgs);
        if (deletedCount > 0) {
            result = true;
        }

        return result;
    }
}
