/*
 * Keeps an SQLite store of downloadable content records, their playback index entries and category
 * thumbnail records, all under a directory named from a hash of licenseKey and folderName. The
 * constructor builds the paths, creates the contents directory and opens the database through the
 * inner SQLiteOpenHelper, which creates or upgrades the schema with the createX and alterAddX
 * statements. saveBatch inserts or resets content rows as waiting downloads with fresh temp file
 * paths, rewrites their index entries and returns the category thumbnails that still need
 * fetching; the setters then move status, sizes, paths and dates forward by id. Every reader
 * rebuilds ContentInfo objects from rows, passes url and last_access_date through StringCipher
 * keyed by the device ANDROID_ID, and attaches index entries through loadPlaybackIndex. All
 * methods share the one writable handle opened in the constructor, which close releases.
 */
package app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;

import com.tellalio.starplayer.StarplayerApplication;

import app.crypto.Md5Hash;
import app.data.ActionInfo;
import app.data.CategoryInfo;
import app.data.ContentInfo;
import app.data.IndexEntry;
import app.device.LogHelper;
import app.event.StringCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentsDatabase extends ContentsListSql {
    /**
     * Opens the file at dbFilePath with schema version 6. It reads the outer field dbFilePath, so
     * the outer constructor must set that path before creating the helper, as it does.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // The version passed here is what SQLiteOpenHelper compares with the version stored in
            // the file: a new file goes to onCreate, and a lower stored version goes to onUpgrade
            // with newVersion 6.
            super(context, dbFilePath, null, 6);
            LogHelper.logError(Boolean.TRUE, TAG, "DBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            LogHelper.logError(Boolean.TRUE, TAG, "DBHelper >>> onCreate");

            // A new file gets only these two tables at the current column set; the playback index
            // table is not made here but lazily, by saveBatch, the first time contents are saved.
            database.execSQL(createContentsListTable());
            database.execSQL(createCategoryInfoTable());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            LogHelper.logError(Boolean.TRUE, TAG, "DBHelper >>> onUpgrade");

            // Each branch runs only the steps that the stored version still lacks, in schema
            // order. For example, a version 3 file gets limit_term, last_access_date and
            // user_param added, three ALTER statements. Only version 1 lacks the category_info
            // table, so only that branch creates it.
            if (oldVersion == 1 && newVersion == 6) {
                database.execSQL(createCategoryInfoTable());
                database.execSQL(alterAddReferer());
                database.execSQL(alterAddLimitTerm());
                database.execSQL(alterAddLastAccessDate());
                database.execSQL(alterAddUserParam());
            } else if (oldVersion == 2 && newVersion == 6) {
                database.execSQL(alterAddReferer());
                database.execSQL(alterAddLimitTerm());
                database.execSQL(alterAddLastAccessDate());
                database.execSQL(alterAddUserParam());
            }else if (oldVersion == 3 && newVersion == 6) {
                database.execSQL(alterAddLimitTerm());
                database.execSQL(alterAddLastAccessDate());
                database.execSQL(alterAddUserParam());
            }else if (oldVersion == 4 && newVersion == 6) {
                database.execSQL(alterAddLastAccessDate());
                database.execSQL(alterAddUserParam());
            } else if (oldVersion == 5 && newVersion == 6) {
                // A version 5 database only lacks user_param, which every older version lacks too.
                database.execSQL(alterAddUserParam());
            }
        }
    }

    private static final String TAG = "DBMContents";
    // The last stamp newFileStamp handed out.
    private static long lastFileStamp = 0;

    private Context context = null;
    /**
     * Root of this instance's storage: the app storage directory, then contents, then the hex form
     * of the hash over licenseKey followed by folderName. The database file and the contents and
     * resources directories all sit under it.
     */
    private String basePath = null;
	private String dbFilePath = null;
    private String contentsPath = null;
    private String resourcesPath = null;
	private String licenseKey = null;
	private String folderName = null;
	/**
	 * Key for every StringCipher call in this class; the url and last_access_date columns are
	 * written and read with it.
	 */
	private String androidId = null;
	/**
	 * Temp directory under the app storage directory but outside basePath, where saveBatch places
	 * the file path of each new or reset download.
	 */
	private String tempPath = null;
	/**
	 * The single handle every method uses; opened in the constructor and released by close.
	 */
	private SQLiteDatabase database = null;

	public ContentsDatabase(Context context, String licenseKey, String folderName) {
		LogHelper.logError(Boolean.TRUE, TAG, "DBMContents");

		this.context = context;
        this.licenseKey = licenseKey;
        this.folderName = folderName;
        // The hash input is the plain concatenation, so licenseKey "AB" with folderName "C" and
        // licenseKey "A" with folderName "BC" both hash "ABC" and share one directory.
        basePath = StarplayerApplication.getStarPlayerDir()
                + "/contents/"
                + Md5Hash.toHex(Md5Hash.md5(this.licenseKey + this.folderName));
        dbFilePath = basePath + "/contents.db";
        contentsPath = basePath + "/contents";
        resourcesPath = basePath + "/resources";
        tempPath = StarplayerApplication.getStarPlayerDir()+"/temp";
        // mkdirs on contentsPath also creates basePath, so the parent directory of contents.db
        // exists before the helper opens the file below.
        File f = new File(contentsPath);
        if(f.exists() == false)
            f.mkdirs();
		DbHelper helper = new DbHelper(context);
		// Opening the writable database is what runs onCreate or onUpgrade, so the schema is
		// current once the constructor returns.
		database = helper.getWritableDatabase();
        androidId = Settings.Secure.getString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        StarplayerApplication.createNoMediaFile();
	}

	/**
	 * Index rows are keyed "<contentId>_<n>" with n counting up from 0. This deletes them in key
	 * order and stops at the first key that removes nothing, with the table's total row count as
	 * the upper bound. For content "A" with three entries it deletes A_0, A_1 and A_2, then A_3
	 * removes 0 rows and the loop ends.
	 */
	private void deletePlaybackIndex(String contentId) {
		LogHelper.logError(Boolean.TRUE, TAG, "deleteRowsIndexPlaybackInfo: " + contentId);
		// The index table only exists once saveBatch has created it; without it there is nothing
		// to delete.
		if(hasTable(database,"idx_playback_info_list")==false){
			return;
		}

		long count = DatabaseUtils.queryNumEntries(database, "idx_playback_info_list");

		for(int i=0; i<count; i++){
			String indexId = contentId + String.format("_%d",i);
			String whereClause = "idx_id=?";
			String[]whereArgs = {
					indexId
			};

			int n = database.delete("idx_playback_info_list", whereClause, whereArgs);
			if(n<=0) break;
		}
	}

	/**
	 * The current time in milliseconds, or one past the last stamp handed out when that is not
	 * earlier, so files named in the same millisecond still get different names.
	 */
	private static synchronized long newFileStamp() {
		// Worked example: with lastFileStamp 999 and the clock at 1000, two calls in the same
		// millisecond return 1000 and then 1001; if the clock then reads 995, the next call
		// returns 1002.
		lastFileStamp = Math.max(System.currentTimeMillis(), lastFileStamp + 1);
		return lastFileStamp;
	}

	/**
	 * Reports whether a table of this name exists in sqlite_master. The name is spliced into the
	 * SQL text, so it must be a fixed name with no quote in it.
	 */
	private boolean hasTable(SQLiteDatabase database, String tblName) {
		Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tblName + "'", null);
		if(cursor!=null) {
			boolean found = cursor.getCount() > 0;
			cursor.close();
			return found;
		}

		return true;
	}

	/**
	 * Accepts only the statuses done, waiting and downloading; an unknown id or any other status
	 * returns false without writing. Returns true when the update touched at least one row.
	 */
	public boolean setDownloadStatus(final String id, final String status) {
		// The stored row is read first both to reject unknown ids and to get size_total for the
		// done case; this read also loads the row's index entries.
		ContentInfo info = getContent(id);
		if(info==null){
			return false;
		}
		if(status.equals("done")==false&&status.equals("waiting")==false&& status.equals("downloading")==false){
			return false;
		}

		ContentValues updateValues = new ContentValues();
		updateValues.put("dl_status",status);
		// Marking done copies the stored size_total into size_download, so a row with size_total
		// 5000 reads back as 5000 of 5000 downloaded.
		if(status.equals("done")){
			updateValues.put("size_download",info.getSizeTotal());
		}

		String whereClause = "id=?";
		String[] whereArgs = { id };
		int count = database.update("contents_list", updateValues, whereClause, whereArgs);
		if(count>0){
			return true;
		}

		return false;
	}

	/**
	 * Writes the size as given with no range check; returns whether any row has this id.
	 */
	public boolean setTotalSize(final String id, final long size) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("size_total", size);

		String whereClause = "id=?";
		String[] whereArgs = { id };
		int count = database.update("contents_list", updateValues, whereClause, whereArgs);
		if(count>0){
			return true;
		}

		return false;
	}

	/**
	 * Nothing is returned, so a category path with no row changes nothing silently. The boolean is
	 * stored as 1 or 0, which getCategoryInfo and getCategoryInfoMap turn back into true only for
	 * 1.
	 */
	public void setCategoryThumbnailFetched(String categoryPath, boolean fetched) {
		LogHelper.logError(Boolean.TRUE, TAG, "updateCategoryResourceFetchInfo: " + categoryPath + ", fetch: " + fetched);

		ContentValues updateValues = new ContentValues();
		updateValues.put("thumbnail_fetched", fetched);

		String whereClause = "category_path=?";
		String[] whereArgs = { categoryPath };
		database.update("category_info", updateValues, whereClause, whereArgs);
	}

	/**
	 * The string is stored as given; every reader passes it to setLimitDate2 with the pattern
	 * yyyyMMddHHmmss, so it should be in that form. saveBatch also calls this to refresh rows it
	 * does not otherwise reset.
	 */
	public boolean setLimitDate(final String id, String limit_date) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("limit_date", limit_date);

        String whereClause = "id=?";
        String[] whereArgs = { id };
        int count = database.update("contents_list", updateValues, whereClause, whereArgs);
        if(count>0){
            return true;
        }

        return false;
	}

    public boolean updateLastAccessDate(final String id) {
        LogHelper.logError(Boolean.TRUE, TAG, "updateContentsLastAccessDate: " + id);

        ContentValues updateValues = new ContentValues();
        // The current timestamp is stored through StringCipher with androidId; readers decrypt it
        // only when it is non-null, not "0" and longer than 4 characters, and treat anything else
        // as no access date.
        updateValues.put("last_access_date", StringCipher.encrypt(StarplayerApplication.getCurrentTimestamp(),androidId));


        String whereClause = "id=?";
        String[] whereArgs = { id };
        int count = database.update("contents_list", updateValues, whereClause, whereArgs);
        if(count>0){
            return true;
        }

        return false;
    }

    /**
     * Changes the stored file path and refreshes last_access_date in the same single-row update;
     * returns whether any row has this id.
     */
    public boolean setContentPath(String id, String path){
        ContentValues updateValues = new ContentValues();
        updateValues.put("path",path);
        updateValues.put("last_access_date", StringCipher.encrypt(StarplayerApplication.getCurrentTimestamp(),androidId));

        String whereClause = "id=?";
        String[] whereArgs = { id };
        int count = database.update("contents_list", updateValues, whereClause, whereArgs);
        if(count>0){
            return true;
        }

        return false;
    }

	/**
	 * total_time is what every reader hands to setResumePosition, so this value becomes the
	 * content's resume position when it is read back.
	 */
	public boolean setTotalTime(final String id, final long totalTime) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("total_time", totalTime);

		String whereClause = "id=?";
		String[] whereArgs = { id };
		int count = database.update("contents_list", updateValues, whereClause, whereArgs);
		if(count>0){
			return true;
		}

		return false;
	}

	/**
	 * Closes the shared handle when the object is collected; close checks isOpen first, so an
	 * earlier explicit close does no harm here.
	 */
	@Override
	protected  void finalize() throws Throwable {
		LogHelper.logError(Boolean.TRUE, TAG, "finalize");
		close();
		super.finalize();
	}

	/**
	 * Contents are handled first, then category infos. Returns a list of maps with keys
	 * category_path, thumbnail_url and thumbnail_path, one per thumbnail to fetch, or null when no
	 * category needs one. The caller is expected to fetch each URL into its path and then call
	 * setCategoryThumbnailFetched.
	 */
	public List<Map<String, String>> saveBatch(final ActionInfo actionInfo) {
		LogHelper.logError(Boolean.TRUE, TAG, "addContentsToDownload");

		List<Map<String, String>> categoryResourcesList = null;
        List<ContentInfo> list = actionInfo.getContents();
        // A null or empty content list skips straight to the category infos.
        if(list !=null  &&  list.size() > 0) {
            for (ContentInfo info : actionInfo.getContents()) {
                // Whether a row with this id already exists decides between resetting or
                // refreshing it and inserting a new one.
                ContentInfo savedInfo = getContent( info.getId());
                ContentValues values;
                String whereClause;
                String[] whereArgs;
                if(savedInfo != null){
                    // An existing row is reset as a new waiting download only when getUrlSd is
                    // non-empty and getCpuCount returns 1; in all other cases only its limit date
                    // is refreshed.
                    if (info.getUrlSd() != null && !info.getUrlSd().isEmpty()) {
                        if (StarplayerApplication.getCpuCount() == 1){
                            values = new ContentValues();
                            values.put("userId", info.getUserId());
                            // The url is encrypted with androidId before storing, matching the
                            // decrypt step in every reader.
                            values.put("url", StringCipher.encrypt(info.getUrl(), androidId));
                            values.put("referer", info.getReferer());
                            values.put("user_param", info.getUserAgent());
                            values.put("title", info.getRTitle());
                            values.put("category", info.getCategory());

                            // The temp directory is made before each new path because the
                            // constructor creates only the contents directory.
                            new File(tempPath).mkdirs();
                            // The file name is a millisecond stamp that newFileStamp keeps apart
                            // from every earlier one. The extension is .mp3 when the last URL
                            // segment ends in mp3 (case-insensitive), otherwise .con; a URL with
                            // no path has no last segment.
                            String filePath = tempPath + "/" + newFileStamp();
                            String lastSegment = Uri.parse(info.getUrl()).getLastPathSegment();
                            if (lastSegment != null && lastSegment
                                    .toUpperCase(Locale.getDefault()).endsWith("mp3".toUpperCase())) {
                                filePath += ".mp3";
                            } else {
                                filePath += ".con";
                            }
				            values.put("path", filePath);
                            values.put("limit_date", info.getLimitDateString(null));
                            values.put("limit_term", info.getLimitTerm());
                            // Reset to waiting with both sizes 0, so the row appears in
                            // getDownloadingList again and reports no progress.
                            values.put("dl_status", "waiting");
                            values.put("size_total", 0);
                            values.put("size_download", 0);

                            whereClause = "id=?";
                            whereArgs = new String[]{info.getId()};
                            // The update result is not checked; the index handling below runs in
                            // either case.
                            database.update("contents_list", values, whereClause, whereArgs);
                        }else{
                            // Only limit_date changes here, so the download status, sizes and file
                            // path of the stored row stay as they were.
                            setLimitDate(info.getId(), info.getLimitDateString(null));
                        }
                    }else{
                        setLimitDate(info.getId(), info.getLimitDateString(null));
                    }

                }else{
                    // A new content row always starts as a waiting download with both sizes 0 and
                    // a fresh temp file path.
                    values = new ContentValues();
                    values.put("id", info.getId());
                    values.put("userId", info.getUserId());
                    values.put("url", StringCipher.encrypt(info.getUrl(), androidId));
                    // A new row takes its referer from getRReferer, while an update takes it from
                    // getReferer.
                    values.put("referer", info.getRReferer());
                    values.put("user_param", info.getUserAgent());
                    values.put("title", info.getRTitle());
                    values.put("category", info.getCategory());
                    new File(tempPath).mkdirs();
                    String filePath = tempPath + "/" + newFileStamp();
                    // For a URL ending in /track.MP3 the last segment upper-cases to TRACK.MP3, so
                    // the path becomes <tempPath>/<stamp>.mp3; for a URL ending in /video?x=1 the
                    // segment is video and the path ends in .con.
                    String lastSegment = Uri.parse(info.getUrl()).getLastPathSegment();
                    if (lastSegment != null && lastSegment
                            .toUpperCase(Locale.getDefault()).endsWith("mp3".toUpperCase())) {
                        filePath += ".mp3";
                    } else {
                        filePath += ".con";
                    }
                    values.put("path", filePath);
                    values.put("limit_date", info.getLimitDateString(null));
                    values.put("limit_term", info.getLimitTerm());
                    values.put("dl_status", "waiting");
                    values.put("size_total", 0);
                    values.put("size_download", 0);
                    whereClause = null;
                    whereArgs = null;
                    // The second argument of insert is the null-column hack, not a where clause;
                    // it is null here, and values always carries columns.
                    database.insert("contents_list", whereClause, values);
                }
                try {
                    // Checked for each content, so only the content whose pass creates the table
                    // takes the plain insert path below; later contents see the table and use the
                    // query-then-write path.
                    boolean has_idx_table = hasTable(database, "idx_playback_info_list");

                    if (has_idx_table == false) {
                        database.execSQL(createPlaybackIndexTable());
                    }
                    final List<IndexEntry> idxList = info.getIndexList();
                    // A null list leaves stored entries for this content untouched, while an empty
                    // list still reaches the delete below and removes them.
                    if (idxList == null) {
						continue;
					}
					// Entries stored for this content before are removed, so a shorter list leaves
					// none of them behind.
					deletePlaybackIndex(info.getId());
					for(int j=0;j<idxList.size();j++) {
                        IndexEntry idxItem = idxList.get(j);
                        // Keys run "<id>_0", "<id>_1" and so on with no gaps, which
                        // loadPlaybackIndex and deletePlaybackIndex depend on, since both stop at
                        // the first missing key.
                        String idx_id = info.getId() + String.format("_%d", j);
                        values = new ContentValues();
                        values.put("idx_id", idx_id);
                        values.put("idx_time", idxItem.getOffset());
                        values.put("idx_title", idxItem.getName());

                        // After the delete above a key is normally gone, so the insert branch
                        // runs; the update branch only applies when a row with this key is still
                        // present.
                        if (has_idx_table == true) {
                            whereClause = "idx_id=?";
                            whereArgs = new String[]{
                                    idx_id
                            };
                            String[] columns = new String[]{
                                    "idx_id",
                                    "idx_time",
                                    "idx_title"
                            };
                            Cursor cursor = database.query("idx_playback_info_list", columns, whereClause, whereArgs, null, null, null);
                            if (cursor.moveToFirst()) {
                                database.update("idx_playback_info_list", values, whereClause, whereArgs);
                            } else {
                                database.insert("idx_playback_info_list", null, values);

                            }
                            cursor.close();
                        } else {
                            database.insert("idx_playback_info_list", null, values);
                        }

                    }
                } catch (Exception e) {
                    LogHelper.logError(Boolean.TRUE, TAG, "IndexPlaybackInfo table error : " + e.toString());
                }
			}
        }

        // Category infos are processed even when the batch carries no contents.
        List<CategoryInfo> categoryInfos = actionInfo.getCategoryInfos();
		if(categoryInfos != null) {
            for (CategoryInfo info : categoryInfos) {
                CategoryInfo savedInfo = getCategoryInfo(info.getCategoryPath());
                if(savedInfo==null){
                    // A category not yet stored gets a row only when it brings a non-empty
                    // thumbnail URL; otherwise nothing is saved for it.
                    if (info.getThumbnailUrl() != null && info.getThumbnailUrl().length() > 0) {
                        ContentValues values = new ContentValues();
                        values.put("category_path", info.getCategoryPath());
                        values.put("thumbnail_url", info.getThumbnailUrl());
                        // A new thumbnail file name is a fresh stamp plus .png under
                        // resourcesPath, and any file already at that path is removed so the fetch
                        // starts from nothing.
                        String thumbnailPath = resourcesPath + "/" +  newFileStamp() + ".png";
                        File f = new File(thumbnailPath);
                        if (f.exists()){
                            f.delete();
                        }
                        values.put("thumbnail_path", thumbnailPath);
                        Map<String, String> item = new HashMap<>();
                        item.put("category_path", info.getCategoryPath());
                        item.put("thumbnail_url", info.getThumbnailUrl());
                        item.put("thumbnail_path", thumbnailPath);

                        // The list is created only when the first item is added, which is why the
                        // method returns null rather than an empty list when nothing needs
                        // fetching.
                        if (categoryResourcesList == null) {
                            categoryResourcesList = new ArrayList<>();
                        }
                        categoryResourcesList.add(item);

                        database.insert("category_info", null, values);
                    }
                }else{
                    ContentValues updateValues = null;
                    // Only a changed, non-empty URL triggers a refetch.
                    if(info.getThumbnailUrl() != null && info.getThumbnailUrl().length() > 0 && (savedInfo.getThumbnailUrl().equalsIgnoreCase(info.getThumbnailUrl())==false)) {
                        // The comparison ignores letter case, so a stored URL and a new one that
                        // differ only in case count as the same and cause no refetch.
                        updateValues = new ContentValues();
                        updateValues.put("thumbnail_url", info.getThumbnailUrl());
                        updateValues.put("thumbnail_fetched", false);
                        // The file at the stored thumbnail path is deleted, and that path is the one
                        // handed back for the new fetch.
                        File f = new File(savedInfo.getThumbnailPath());
                        if(f.exists())
                            f.delete();


                        Map<String, String> item = new HashMap<>();
                        item.put("category_path", info.getCategoryPath());
                        item.put("thumbnail_url", info.getThumbnailUrl());
                        item.put("thumbnail_path", savedInfo.getThumbnailPath());
                        if (categoryResourcesList == null) {
                            categoryResourcesList = new ArrayList<>();
                        }
                        categoryResourcesList.add(item);
                    }

                    // A stored category whose URL is unchanged or missing gets no update at all.
                    if(updateValues!=null){
                        String whereClause = "category_path=?";
                        String[] whereArgs = {
                                info.getCategoryPath()
                        };
                        database.update("category_info", updateValues, whereClause, whereArgs);
                    }
                }
            }
        }

		return categoryResourcesList;
	}


	/**
	 * Safe to call more than once: a second call finds the handle already closed and does nothing.
	 * After closing, every other method on this object uses a closed handle.
	 */
	public void close() {
		if (database.isOpen()) {
			database.close();
		}
	}

    /**
     * Returns the first row with this category path, or null when none exists; thumbnail_fetched
     * is true only when the column holds 1.
     */
    public CategoryInfo getCategoryInfo(String categoryPath) {
        LogHelper.logError(Boolean.TRUE, TAG, "getCategoryInfo: " + categoryPath);

        String[] columns = new String[]{
                "row_id",
                "category_path",
                "thumbnail_url",
                "thumbnail_path",
                "thumbnail_fetched"
        };

        String selection = "category_path=?";
        String[] selectionArgs = {
                categoryPath
        };

        Cursor cursor = database.query("category_info", columns, selection, selectionArgs, null, null, null);
        CategoryInfo info = null;
        if (cursor.moveToFirst()) {
                info = new CategoryInfo();
                info.setRowId(cursor.getInt(0));
                info.setCategoryPath(cursor.getString(1));
                info.setThumbnailUrl(cursor.getString(2));
                info.setThumbnailPath(cursor.getString(3));
                info.setThumbnailFetched(cursor.getInt(4) == 1);
        }
        cursor.close();
        return info;
    }


    /**
     * Keys the result by category_path, so if two rows share a path the later row read replaces
     * the earlier one. Returns null, not an empty map, when the table has no rows.
     */
    public Map<String, CategoryInfo> getCategoryInfoMap() {
        LogHelper.logError(Boolean.TRUE, TAG, "getCategoryInfoList");

        String[] columns = new String[]{
                "row_id",
                "category_path",
                "thumbnail_url",
                "thumbnail_path",
                "thumbnail_fetched"
        };

        Cursor cursor = database.query("category_info", columns, null, null, null, null, null);

        Map<String, CategoryInfo> categoryInfoList = null;
        if (cursor.moveToFirst()) {
            categoryInfoList = new HashMap<>();
            do {
                CategoryInfo item = new CategoryInfo();
                item.setRowId(cursor.getInt(0));
                item.setCategoryPath(cursor.getString(cursor.getColumnIndexOrThrow("category_path")));
                item.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url")));
                item.setThumbnailPath(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_path")));
                item.setThumbnailFetched(cursor.getInt(cursor.getColumnIndexOrThrow("thumbnail_fetched")) == 1);
                categoryInfoList.put(item.getCategoryPath(), item);
            } while (cursor.moveToNext());

        }

        cursor.close();
        return categoryInfoList;
    }


    /**
     * With downloadDoneItems true only rows whose dl_status is done are returned; with false every
     * row is returned whatever its status. Returns null when no row matches.
     */
    public List<ContentInfo> getContentList(boolean downloadDoneItems) {
		LogHelper.logError(Boolean.TRUE, TAG, "getContentList downloadDoneItems:" + downloadDoneItems);
			
		String[] columns = new String[]{
                "id",
                "userId",
                "url", //2
                "referer", //3
                "user_param", //4
                "title", //5
                "category",
                "path", //7
                "limit_date", //8
                "limit_term",//9
                "total_time", // 10
                "dl_status", //11
                "size_total", //12
                "size_download", //13
                "last_access_date" //14
        };

		Cursor cursor = null;
		
		if(downloadDoneItems){
			String selection = "dl_status=?";
			String[] selectionArgs = {
					"done"
			};
			cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);
		}else{
			cursor = database.query("contents_list", columns, null, null, null, null, null);
		}

        List<ContentInfo> list = null;

		if (cursor.moveToFirst()) {
            list = new ArrayList<ContentInfo>();
			do {
                ContentInfo info = new ContentInfo();
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                info.setId(id);
                info.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                // Stored urls are encrypted with androidId by saveBatch and setContentUrl, so they
                // are decrypted here before use.
                info.setUrl(StringCipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("url")),androidId));
                info.setReferer(cursor.getString(cursor.getColumnIndexOrThrow("referer")));
                info.setUserAgent(cursor.getString(cursor.getColumnIndexOrThrow("user_param")));
                info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                info.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                info.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                info.setLimitDate2(cursor.getString(cursor.getColumnIndexOrThrow("limit_date")), "yyyyMMddHHmmss");
                info.setLimitTerm2(cursor.getLong(cursor.getColumnIndexOrThrow("limit_term")));
                // The total_time column is read back as the resume position, the value
                // setTotalTime writes.
                info.setResumePosition(cursor.getLong(cursor.getColumnIndexOrThrow("total_time")));
                info.setDownloadStatus(cursor.getString(cursor.getColumnIndexOrThrow("dl_status")));
                info.setSizeTotal(cursor.getLong(cursor.getColumnIndexOrThrow("size_total")));
                info.setSizeDownload(cursor.getLong(cursor.getColumnIndexOrThrow("size_download")));
                String lastAccessDate = cursor.getString(cursor.getColumnIndexOrThrow("last_access_date"));
                // Worked cases: null, "0" and any value of 4 characters or fewer become a null
                // access date, and only a longer value is decrypted.
                if(lastAccessDate != null && !lastAccessDate.equalsIgnoreCase("0") && 4 < lastAccessDate.length()){
                    lastAccessDate = StringCipher.decrypt(lastAccessDate, androidId);
                }else{
                    lastAccessDate = null;
                }
                info.setLastAccessDate(lastAccessDate, "yyyyMMddHHmmss");

                // Each row costs one extra query per index entry, plus one for the missing key
                // that ends the walk.
                loadPlaybackIndex(info, id);

                list.add(info);
            } while (cursor.moveToNext());
		}
        cursor.close();
        return list;
	}

    /**
     * Reads columns by position, so the column array order must match the getString and getLong
     * indexes below; inserting a column in the middle shifts every later read. Returns null when
     * no row has this id.
     */
    public ContentInfo getContent(String contentId) {
        LogHelper.logError(Boolean.TRUE, TAG, "getContents: " + contentId);

        String[] columns = new String[]{
                "id",  //0
                "userId",//1
                "url",//2
                "referer", //3
                "user_param",//4
                "title"//5
                ,
                "category", //6
                "path",//7
                "limit_date", //8
                "limit_term",//9
                "total_time", // 10
                "dl_status",//11
                "size_total",//12
                "size_download", //13
                "last_access_date" //14
        };

        String selection = "id=?";
        String[] selectionArgs = {contentId};

        Cursor cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);

        ContentInfo info = null;

        if (cursor.moveToFirst()) {
            info = new ContentInfo();
            info.setId(cursor.getString(0));
            info.setUserId(cursor.getString(1));
            info.setUrl(StringCipher.decrypt(cursor.getString(2), androidId));
            info.setReferer(cursor.getString(3));
            info.setUserAgent(cursor.getString(4));
            info.setTitle(cursor.getString(5));
            info.setCategory(cursor.getString(6));
            info.setFilePath(cursor.getString(7));
            info.setLimitDate2(cursor.getString(8), "yyyyMMddHHmmss");
            info.setLimitTerm2(cursor.getLong(9));
            info.setResumePosition(cursor.getLong(10));
            info.setDownloadStatus(cursor.getString(11));
            info.setSizeTotal(cursor.getLong(12));
            info.setSizeDownload(cursor.getLong(13));
            String lastAccessDate = cursor.getString(14);
            if(lastAccessDate != null && !lastAccessDate.equalsIgnoreCase("0") && 4 < lastAccessDate.length()){
                lastAccessDate = StringCipher.decrypt(lastAccessDate, androidId);
            }else{
                lastAccessDate = null;
            }
            info.setLastAccessDate(lastAccessDate, "yyyyMMddHHmmss");
            loadPlaybackIndex(info,contentId);
        }
        cursor.close();
        return info;
    }

    /**
     * Matches any finished row whose path ends with fileName and returns only the first one, so
     * two paths with the same ending cannot be told apart here. A % or _ in fileName acts as a
     * wildcard. The category is only logged.
     */
    public ContentInfo getContentByPath(String category, String fileName) {
        LogHelper.logError(Boolean.TRUE, TAG, "getContents: " + this.licenseKey + ", " + category + ", " + fileName);

        String[] columns = new String[]{
                "id",
                "userId",
                "url",
                "referer",
                "user_param",
                "title",
                "category",
                "path",
                "limit_date",
                "limit_term",
                "total_time",
                "dl_status",
                "size_total",
                "size_download",
                "last_access_date" //14
        };

        // Example: fileName 123.con matches a path ending in /123.con and also one ending in
        // /99123.con, and rows that are not done are never matched.
        String selection = "path LIKE ? AND dl_status=?";
        String[] selectionArgs = {"%" + fileName, "done"};
        Cursor cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);

        ContentInfo info = null;

        if (cursor.moveToFirst()) {
            info = new ContentInfo();

            String id = cursor.getString(0);

            info.setId(id);
            info.setUserId(cursor.getString(1));
            info.setUrl(StringCipher.decrypt(cursor.getString(2), androidId));
            info.setReferer(cursor.getString(3));
            info.setUserAgent(cursor.getString(4));
            info.setTitle(cursor.getString(5));
            info.setCategory(cursor.getString(6));
            info.setFilePath(cursor.getString(7));
            info.setLimitDate2(cursor.getString(8), "yyyyMMddHHmmss");
            info.setLimitTerm2(cursor.getLong(9));
            info.setResumePosition(cursor.getLong(10));
            info.setDownloadStatus(cursor.getString(11));
            info.setSizeTotal(cursor.getLong(12));
            info.setSizeDownload(cursor.getLong(13));
            String lastAccessDate = cursor.getString(14);
            if(lastAccessDate != null && !lastAccessDate.equalsIgnoreCase("0") && 4 < lastAccessDate.length()){
                lastAccessDate = StringCipher.decrypt(lastAccessDate, androidId);
            }else{
                lastAccessDate = null;
            }
            info.setLastAccessDate(lastAccessDate, "yyyyMMddHHmmss");

            loadPlaybackIndex(info, id);
        }
        cursor.close();
        return info;
    }

	/**
	 * Matches by category prefix among finished rows, so category music returns rows in music,
	 * music/jazz and also musicals; a % or _ in category acts as a wildcard. Returns null when
	 * none match.
	 */
	public List<ContentInfo> getContentsByCategory(String category) {
        LogHelper.logError(Boolean.TRUE, TAG, "getContentsList: " + category);

		String[] columns = new String[]{
                "id",
                "userId",
                "url",
                "referer",
                "user_param",
                "title",
                "category",
                "path",
                "limit_date",
                "limit_term",
                "total_time",
                "dl_status",
                "size_total",
                "size_download",
                "last_access_date" //14
        };

		List<ContentInfo> contentList = null;

        String selection = "category LIKE ? AND dl_status=?";
        String[] selectionArgs = {category + "%", "done"};
		Cursor cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);
		
		if (cursor.moveToFirst()) {
			contentList = new ArrayList<ContentInfo>();
            do {
                ContentInfo info = new ContentInfo();
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                info.setId(id);
                info.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                info.setUrl(StringCipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("url")),androidId));
                info.setReferer(cursor.getString(cursor.getColumnIndexOrThrow("referer")));
                info.setUserAgent(cursor.getString(cursor.getColumnIndexOrThrow("user_param")));
                info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                info.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                info.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                info.setLimitDate2(cursor.getString(cursor.getColumnIndexOrThrow("limit_date")), "yyyyMMddHHmmss");
                info.setLimitTerm2(cursor.getLong(cursor.getColumnIndexOrThrow("limit_term")));
                info.setResumePosition(cursor.getLong(cursor.getColumnIndexOrThrow("total_time")));
                info.setDownloadStatus(cursor.getString(cursor.getColumnIndexOrThrow("dl_status")));
                info.setSizeTotal(cursor.getLong(cursor.getColumnIndexOrThrow("size_total")));
                info.setSizeDownload(cursor.getLong(cursor.getColumnIndexOrThrow("size_download")));
                String lastAccessDate = cursor.getString(cursor.getColumnIndexOrThrow("last_access_date"));
                if(lastAccessDate != null && !lastAccessDate.equalsIgnoreCase("0") && 4 < lastAccessDate.length()){
                    lastAccessDate = StringCipher.decrypt(lastAccessDate, androidId);
                }else{
                    lastAccessDate = null;
                }
                info.setLastAccessDate(lastAccessDate, "yyyyMMddHHmmss");

                loadPlaybackIndex(info, id);

                contentList.add(info);
            } while (cursor.moveToNext());
		}

        cursor.close();
		return contentList;
	}

	/**
	 * Returns rows whose dl_status is anything but done, which for rows written through saveBatch
	 * and setDownloadStatus means waiting or downloading. last_access_date is neither selected nor
	 * set on these objects. Returns null when no download is pending.
	 */
	public List<ContentInfo> getDownloadingList() {
		LogHelper.logError(Boolean.TRUE, TAG, "getDownloadList: " + this.licenseKey);
			
		String[] columns = new String[]{
				"id",
				"userId",
				"url",
				"referer",
				"user_param",
				"title",
				"category",
				"path",
				"limit_date",
                "limit_term",
				"total_time",
				"dl_status",
				"size_total",
				"size_download"
		};

		String selection = "dl_status!=?";
		String[] selectionArgs = {
				"done"
		};

		Cursor cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);
		
		List<ContentInfo> downloadList = null;
		
		if (cursor.moveToFirst()) {
			downloadList = new ArrayList<ContentInfo>();
			do {
                ContentInfo info = new ContentInfo();
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                info.setId(id);
                info.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                info.setUrl(StringCipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("url")),androidId));
                info.setReferer(cursor.getString(cursor.getColumnIndexOrThrow("referer")));
                info.setUserAgent(cursor.getString(cursor.getColumnIndexOrThrow("user_param")));
                info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                info.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                info.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                info.setLimitDate2(cursor.getString(cursor.getColumnIndexOrThrow("limit_date")), "yyyyMMddHHmmss");
                info.setLimitTerm2(cursor.getLong(cursor.getColumnIndexOrThrow("limit_term")));
                info.setResumePosition(cursor.getLong(cursor.getColumnIndexOrThrow("total_time")));
                info.setDownloadStatus(cursor.getString(cursor.getColumnIndexOrThrow("dl_status")));
                info.setSizeTotal(cursor.getLong(cursor.getColumnIndexOrThrow("size_total")));
                info.setSizeDownload(cursor.getLong(cursor.getColumnIndexOrThrow("size_download")));

				loadPlaybackIndex(info, id);

				downloadList.add(info);
            } while (cursor.moveToNext());
		}
        cursor.close();
	
        return downloadList;
        
	}

	/**
	 * Walks the keys "<id>_0", "<id>_1" and so on, one query each, and stops at the first missing
	 * key or after as many keys as the table has rows. With entries A_0 and A_1 in a table of 10
	 * rows it reads two, misses A_2 and stops. The list is set on info only when it holds at least
	 * one entry, so otherwise info keeps any list it already had.
	 */
	public void loadPlaybackIndex(ContentInfo info, String id) {
        LogHelper.logError(Boolean.TRUE, TAG, "getIndexPlaybackInfo: " + id);

		if(hasTable(database, "idx_playback_info_list")==false){
			return;
		}
		
		long count = DatabaseUtils.queryNumEntries(database, "idx_playback_info_list");
			
		// An empty table means no content has entries, so no per-key queries are made.
		if(count>0){

			String[] columns = new String[]{
					"idx_id",
					"idx_time",
					"idx_title"
			};

			Cursor cursor = null;
			
			List<IndexEntry> idxList = new ArrayList<IndexEntry>();
			
			for(int i=0; i<count; i++){

				String selection = "idx_id=?";
				String[] selectionArgs = {
						id + String.format("_%d",i)
				};
				// Each cursor from an earlier pass is closed before the next query; the last one is
				// closed below.
				if(cursor!=null){
					cursor.close();
				}
				cursor = database.query("idx_playback_info_list", columns, selection, selectionArgs, null, null, null);
				if (cursor.moveToFirst()) {
					IndexEntry items = new IndexEntry();
					// Every entry is tagged with the content id as its path, and its offset and
					// name come from idx_time and idx_title.
					items.setPath(id);
					items.setOffset(cursor.getLong(1));
					items.setName(cursor.getString(2));
					idxList.add(items);
				}else{
					break;
				}
			}

			if(cursor!=null){
				cursor.close();
			}

			if(info!=null && idxList.size()>0){
				info.setIndexList(idxList);
			}
		}
	}

	/**
	 * Unlike getContentsByCategory, this needs an exact category match, so music returns rows in
	 * music but not in music/jazz. Only finished rows are returned, and null when none match.
	 */
	public List<ContentInfo> getListInSameCategory(final String category) {
		LogHelper.logError(Boolean.TRUE, TAG, "getListInSameCategory: " + category + ", license: " + this.licenseKey);

		String[] columns = new String[]{
                "id",
                "userId",
                "url",
                "referer",
                "user_param",
                "title",
                "category",
                "path",
                "limit_date",
                "limit_term",
                "total_time",
                "dl_status",
                "size_total",
                "size_download",
                "last_access_date" //14
        };



		String selection = "dl_status=? AND category=?";
		String[] selectionArgs = {
				"done",
				category
		};

		Cursor cursor = database.query("contents_list", columns, selection, selectionArgs, null, null, null);
		
		List<ContentInfo> contentList = null;
		
		if (cursor.moveToFirst()) {
			contentList = new ArrayList<ContentInfo>();
			do {
                ContentInfo info = new ContentInfo();
                String id = cursor.getString(0);
                info.setId(id);
                info.setUserId(cursor.getString(1));
                info.setUrl(StringCipher.decrypt(cursor.getString(2), androidId));
                info.setReferer(cursor.getString(3));
                info.setUserAgent(cursor.getString(4));
                info.setTitle(cursor.getString(5));
                info.setCategory(cursor.getString(6));
                info.setFilePath(cursor.getString(7));
                info.setLimitDate2(cursor.getString(8), "yyyyMMddHHmmss");
                info.setLimitTerm2(cursor.getLong(9));
                info.setResumePosition(cursor.getLong(10));
                info.setDownloadStatus(cursor.getString(11));
                info.setSizeTotal(cursor.getLong(12));
                info.setSizeDownload(cursor.getLong(13));
                String lastAccessDate = cursor.getString(14);
                if(lastAccessDate != null && !lastAccessDate.equalsIgnoreCase("0") && 4 < lastAccessDate.length()){
                    lastAccessDate = StringCipher.decrypt(lastAccessDate, androidId);
                }else{
                    lastAccessDate = null;
                }
                info.setLastAccessDate(lastAccessDate, "yyyyMMddHHmmss");

				loadPlaybackIndex(info, id);

				contentList.add(info);
            } while (cursor.moveToNext());
		}

        cursor.close();
		return contentList;
	}

    /**
     * Fixed at construction from the license and folder hash; the constructor creates this
     * directory.
     */
    public String getContentsPath(){
        LogHelper.logError(Boolean.TRUE, TAG, "getPathContents()");
        return contentsPath;
    }


    /**
     * Fixed at construction as a sibling of the contents directory; saveBatch places new thumbnail
     * paths here.
     */
    public String getResourcesPath(){
        LogHelper.logError(Boolean.TRUE, TAG, "getPathResource()");
        return resourcesPath;
    }

    /**
     * Removes the content file, a resource file named after it, the index entries and then the
     * row. Returns false without touching anything when no row has this id, and otherwise reports
     * whether the row delete removed a row.
     */
    public boolean deleteContent(String contentsId) {
        ContentInfo info = getContent(contentsId);
        if(info == null)
                return false;
        File cf = new File(info.getFilePath());
        cf.delete();
        String resName = "";
        if(info.getFilePath() != null && info.getFilePath().isEmpty() == false){
            String fname = Uri.parse(info.getFilePath()).getLastPathSegment();
            if(fname != null && fname.isEmpty() == false){
                // The resource name comes from replacing every occurrence of con in the file name
                // with png, so <stamp>.con maps to <stamp>.png in resourcesPath, while <stamp>.mp3
                // keeps its name.
                resName = fname.replace("con", "png");
            }
        }
        File rf = new File(resourcesPath + "/" + resName);
        rf.delete();
        // Index entries are removed while the content id is still known from the row, before the
        // row itself goes.
        deletePlaybackIndex(contentsId);
        String whereClause = "id=?";
        String[] whereArgs = { contentsId };
        int count = database.delete("contents_list", whereClause, whereArgs);
        if(count > 0){
            return true;
        }
        return false;

    }

    /**
     * The url is stored encrypted with androidId, as saveBatch stores it and every reader expects.
     */
    public boolean setContentUrl(String contentsId, String url){
        ContentValues updateValues = new ContentValues();
        updateValues.put("url", StringCipher.encrypt(url, androidId));
        String whereClause = "id=?";
        String[] whereArgs = { contentsId };
        int count = database.update("contents_list", updateValues, whereClause, whereArgs);
        if(count > 0) {
            LogHelper.logError(Boolean.TRUE, TAG, "set content url success: " + url);
            return true;
        }else{
            LogHelper.logError(Boolean.TRUE, TAG, "set content url fail: " + url);
            return false;
        }
    }

    /**
     * Stores the size as given with no check against size_total; setDownloadStatus with done
     * overwrites it with size_total. Returns whether any row has this id.
     */
    public boolean setDownloadSize(String contentsId, long size) {

        ContentValues updateValues = new ContentValues();
        updateValues.put("size_download", size);
        String whereClause = "id=?";
        String[] whereArgs = { contentsId };
        int count = database.update("contents_list", updateValues, whereClause, whereArgs);
        if(count > 0){
            LogHelper.logError(Boolean.TRUE, TAG, "set downlaod size success: " + size);
            return true;
        }else{
            LogHelper.logError(Boolean.TRUE, TAG, "set downlaod size fail: " + size);
            return false;
        }
    }
}
