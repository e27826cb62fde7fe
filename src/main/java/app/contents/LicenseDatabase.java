/*
 * Keeps per-license, per-user records in a local SQLite table whose schema and SQL come from
 * LicenseSql, and maps rows to and from SessionInfo objects. The constructor builds the file path
 * under the player directory's cp folder, then opens it through the inner helper. The helper
 * creates the table on a fresh file, or adds the missing columns when it finds a file at version 1
 * to 4. Every single-row read and every update selects by the pair of license key and user id, and
 * the reads take only the first match. The one writable handle opened in the constructor is shared
 * by all methods until close runs.
 */
package app.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.starplayer.StarplayerApplication;

import app.crypto.Md5Hash;
import app.data.SessionInfo;
import app.device.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseDatabase extends LicenseSql {

	private Context context = null;
	/**
	 * Holds the cp directory at first, then the full license.db path; the helper's constructor
	 * reads it, so it must be final before the helper is built.
	 */
	private String dbPath = null;
	
	/**
	 * Creates or migrates the table when the writable handle is first requested; version 5 is the
	 * current schema.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, dbPath, null, 5);
			LogHelper.logError(true, "DBMLicense", "DBHelper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogHelper.logError(true, "DBMLicense", "DBHelper >>> onCreate");
			String sql = createLicenseTable();
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogHelper.logError(true, "DBMLicense", "DBHelper >>> onUpgrade");
			// Each branch adds exactly the columns the stored version lacks, then all four fall
			// through to add hidden_speedrate; e.g. a version-2 file gains force_baseplayer,
			// max_speedrate, mp3_enable and then hidden_speedrate. Only upgrades that end at 5 are
			// matched.
			if(oldVersion == 1 && newVersion == 5) {
				db.execSQL(alterAddPmp());
				db.execSQL(alterAddForceBaseplayer());
        		db.execSQL(alterAddMaxSpeedrate());
        		db.execSQL(alterAddMp3Enable());
			} else if(oldVersion == 2 && newVersion == 5) {
        		db.execSQL(alterAddForceBaseplayer());
        		db.execSQL(alterAddMaxSpeedrate());
        		db.execSQL(alterAddMp3Enable());
			} else if(oldVersion == 3 && newVersion == 5) {
				db.execSQL(alterAddMp3Enable());
			} else if(oldVersion == 4 && newVersion == 5) {
				// only the hidden speedrate column is missing
			} else {
				// Any other version pair returns without running any ALTER statement, so
				// hidden_speedrate is not added either.
				return;
			}
			db.execSQL(alterAddHiddenSpeedrate());
		}
		
	}

	private SQLiteDatabase database = null;
	
	public LicenseDatabase(Context context) {
		LogHelper.logError(true, "DBMLicense", "DBMLicense");
		this.context = context;
    	// The folder is created first so that the database file has an existing parent directory.
    	dbPath = StarplayerApplication.getStarPlayerDir() + "/cp";
		File dbDir = new File(dbPath);
		if(!dbDir.exists())
			dbDir.mkdirs();
		dbPath = dbPath + "/license.db";
		// Built only after dbPath has the file name appended, since the helper passes that field
		// to SQLiteOpenHelper.
		DbHelper helperDb = new DbHelper(context);
		// Requesting the writable handle is what runs onCreate or onUpgrade, so the schema is
		// current before any other method touches the table.
		database = helperDb.getWritableDatabase();
		StarplayerApplication.createNoMediaFile();
	}
	
	@Override
	protected void finalize() throws Throwable {
		LogHelper.logError(true, "DBMLicense", "finalize");
		// close checks isOpen first, so this is harmless after an explicit close.
		close();
		super.finalize();
	}
	
	/**
	 * Inserts a new row from the session and returns true when insert gives a row id, false when
	 * it reports -1. has_fetched_info, has_registered_device_id and the speed-rate columns are not
	 * set, so they take their column defaults. addLicenseAuthInfoAndGetSavedAuthInfo looks the key
	 * pair up before calling this; this method itself inserts without looking.
	 */
	public boolean addLicenseAuthInfo(SessionInfo ai) {
		LogHelper.logError(true, "DBMLicense", "addLicenseAuthInfo");
		ContentValues content = new ContentValues();
		content.put(COLUMN_NAME_LICENSE, ai.getLicenseKey());
		content.put(COLUMN_NAME_USER, ai.getUserId());
		content.put(COLUMN_NAME_COMPANY_NAME, ai.getCompanyName());
		content.put(COLUMN_NAME_SERVICE_NAME, ai.getServiceName());
		content.put(COLUMN_NAME_SERVICE_DOMAIN, ai.getServiceDomain());
		content.put(COLUMN_NAME_SERVICE_ICON, ai.getServiceIcon());
		content.put(COLUMN_NAME_LAUNCHER_IMAGE, ai.getLauncherImage());
		content.put(COLUMN_NAME_APP_EVENT, ai.getEventUrl());
		content.put(COLUMN_NAME_SCMS_URL, ai.getScmsUrl());
		content.put(COLUMN_NAME_PMP, ai.isPmp());
		content.put(COLUMN_NAME_ENABLE, ai.isEnable());
		content.put(COLUMN_NAME_MP3_ENABLE, ai.isMp3Enable());
		content.put(COLUMN_NAME_UPDATED_DATE, ai.getUpdatedDate());
		// Image paths are derived from the key pair, not taken from the session, and computing
		// them also creates the resources folder.
		String serviceIconPath = getServiceIconPath(ai.getLicenseKey(), ai.getUserId());
		String launcherImagePath = getLauncherImagePath(ai.getLicenseKey(), ai.getUserId());
		content.put(COLUMN_NAME_SERVICE_ICON_PATH, serviceIconPath);
		content.put(COLUMN_NAME_LAUNCHER_IMAGE_PATH, launcherImagePath);
		long res = database.insert(TABLE_NAME, null, content);
		return res > -1;
	}

	/**
	 * Inserts the session when no row exists for its key pair; otherwise overwrites the stored row
	 * only if the incoming data is newer or its pmp flag differs. Returns the argument after a
	 * successful write, the stored row when nothing changed, or null when the insert or update
	 * fails.
	 */
	public SessionInfo addLicenseAuthInfoAndGetSavedAuthInfo(SessionInfo ai) {

		LogHelper.logError(true, "DBMLicense", "addLicenseAuthInfoAndGetSavedAuthInfo");
		SessionInfo aiPrev = getLicenseAuthInfo(ai.getLicenseKey(), ai.getUserId());
		if (aiPrev == null) {
			boolean res = addLicenseAuthInfo(ai);
			if(res) {
				return ai;
			} else {
				return null;
			}
		}
		else {
			boolean res = false;
			LogHelper.logError(true, "DBMLicense", "addLicenseAuthInfoAndGetSavedAuthInfo >> ai.getUpdatedDate():" + ai.getUpdatedDateTime());
			LogHelper.logError(true, "DBMLicense", "addLicenseAuthInfoAndGetSavedAuthInfo >> aiPrev.getUpdatedDate():" + aiPrev.getUpdatedDateTime());
			boolean hasFetchedInfo = false;

			// Counts as newer when both timestamps are null, when only the incoming one is set, or
			// when it compares greater; e.g. stored T1 with incoming T2 later than T1 takes this
			// branch, while an incoming null against a stored time does not.
			if((ai.getUpdatedDateTime() == null && aiPrev.getUpdatedDateTime() == null)
					|| (ai.getUpdatedDateTime() != null && aiPrev.getUpdatedDateTime() == null)
					|| (ai.getUpdatedDateTime() != null && aiPrev.getUpdatedDateTime() != null 
					&& ai.getUpdatedDateTime().compareTo(aiPrev.getUpdatedDateTime()) > 0)) {
				res = true;
				hasFetchedInfo = true;
			}
			else if(!res && ai.isPmp() != aiPrev.isPmp())
				res = true;
			if(res) {
				// has_fetched_info is stored inverted from the flag above: 0 when a newer
				// timestamp caused the write, 1 when only pmp did.
				ai.setHasFetchedInfo(!hasFetchedInfo);
				// The registered device id state and the image paths are kept from the stored row,
				// because the incoming object does not supply them.
				ai.setRegistered(aiPrev.isRegistered());
				ai.setServiceIconPath(aiPrev.getServiceIconPath());
				ai.setLauncherImagePath(aiPrev.getLauncherImagePath());
				res = updateLicenseAuthInfo(ai);
				if(res) {
					return ai;
				} else {
					return null;
				}
			} else {
				// Nothing to write, so the stored row, with its local paths and flags, is returned
				// instead of the argument.
				return aiPrev;
			}
		}
	}
		
	/**
	 * Checking isOpen means repeated calls, including the one from finalize, do nothing after the
	 * first.
	 */
	public void close() {
		if(database.isOpen())
			database.close();
	}
	
	/**
	 * Returns 0 both when the stored value is 0 and when no row matches the key pair.
	 */
	public int getHiddenSpeedrate(String license, String userId) {
		LogHelper.logError(true, "DBMLicense", "getFunctionLimitData");
		int hiddenSpeedrate = 0;
		String[] displayColumns = new String[] { COLUMN_NAME_HIDDEN_SPEEDRATE };
		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		String[] whereArgs = new String[] { license, userId };

		Cursor result = database.query(TABLE_NAME, 
					displayColumns, 
					whereClause, 
					whereArgs, 
					null, 
					null, 
					null);

		if (result.moveToFirst()) {
			hiddenSpeedrate = result.getInt(0);
		}
		result.close();
		return hiddenSpeedrate;
	}

	/**
	 * Returns null when no row matches; otherwise a map keyed by the column-name constants,
	 * holding force_baseplayer and hidden_speedrate as Integer and max_speedrate as Float.
	 */
	public Map<String, Object> getFunctionLimitData(String license, String userId) {
		LogHelper.logError(true, "DBMLicense", "getFunctionLimitData");
		Map<String, Object> data = null;
		String[] displayColumns = new String[] { COLUMN_NAME_FORCE_BASEPLAYER, COLUMN_NAME_MAX_SPEEDRATE, COLUMN_NAME_HIDDEN_SPEEDRATE };
		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		String[] whereArgs = new String[] { license, userId };

		Cursor result = database.query(TABLE_NAME, 
					displayColumns, 
					whereClause, 
					whereArgs, 
					null, 
					null, 
					null);

		if (result.moveToFirst()) {
			data = new HashMap<String, Object>();
			data.put(COLUMN_NAME_FORCE_BASEPLAYER, result.getInt(0));
			data.put(COLUMN_NAME_MAX_SPEEDRATE, result.getFloat(1));
			data.put(COLUMN_NAME_HIDDEN_SPEEDRATE, result.getInt(2));
		}
		result.close();
		return data;
	}

	/**
	 * Returns null when no row matches or when the stored message_type is NULL.
	 */
	public String getMessageType(String license, String userId) {
		LogHelper.logError(true, "DBMLicense", "getFunctionLimitData");
		String messageType = null;
		String[] displayColumns = new String[] { COLUMN_NAME_MESSAGE_TYPE };
		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		String[] whereArgs = new String[] { license, userId };

		Cursor result = database.query(TABLE_NAME, 
					displayColumns, 
					whereClause, 
					whereArgs, 
					null, 
					null, 
					null);

		if (result.moveToFirst()) {
			messageType = result.getString(0);
		}
		result.close();
		return messageType;
	}

	/**
	 * Returns null when no row matches the key pair; otherwise builds a SessionInfo from the first
	 * match.
	 */
	public SessionInfo getLicenseAuthInfo(String license, String userId) {
		LogHelper.logError(true, "DBMLicense", "getLicenseAuthInfo: " + license + ", " + userId);
		SessionInfo ai = null;
		String[] displayColumns = new String[] {
				COLUMN_NAME_LICENSE,
				COLUMN_NAME_USER,
				COLUMN_NAME_PLAY_TYPE,
				COLUMN_NAME_COMPANY_NAME,
				COLUMN_NAME_SERVICE_NAME,
				COLUMN_NAME_SERVICE_DOMAIN,
				COLUMN_NAME_SERVICE_ICON,
				COLUMN_NAME_LAUNCHER_IMAGE, 
				COLUMN_NAME_APP_EVENT, 
				COLUMN_NAME_ERROR, 
				COLUMN_NAME_ERROR_MESSAGE, 
				COLUMN_NAME_MESSAGE_TYPE,
				COLUMN_NAME_SCMS_URL,
				COLUMN_NAME_PMP,
				COLUMN_NAME_ENABLE,
				COLUMN_NAME_MP3_ENABLE,
				COLUMN_NAME_UPDATED_DATE,
				COLUMN_NAME_SERVICE_ICON_PATH,
				COLUMN_NAME_LAUNCHER_IMAGE_PATH,
				COLUMN_NAME_HAS_FETCHED_INFO,
				COLUMN_NAME_HAS_REGISTERED_DEVICE_ID,
			};
		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		String[] whereArgs = new String[] { license, userId };

		Cursor result = database.query(TABLE_NAME, 
					displayColumns, 
					whereClause, 
					whereArgs, 
					null, 
					null, 
					null);

		// Cursor indices follow the order of displayColumns, so adding or reordering a column
		// there means shifting every index below.
		if (result.moveToFirst()) {
			ai = new SessionInfo();
			ai.setLicenseKey(result.getString(0));
			ai.setUserId(result.getString(1));
			ai.setCompanyName(result.getString(3));
			ai.setServiceName(result.getString(4));
			ai.setServiceDomain(result.getString(5));
			ai.setServiceIcon(result.getString(6));
			ai.setLauncherImage(result.getString(7));
			ai.setEventUrl(result.getString(8));
			ai.setScmsUrl(result.getString(12));
			boolean pmp = false;
			try {
				pmp = result.getInt(13) == 1;
			} catch (Exception e) {
				// fall back to enabled when the column can't be read
				LogHelper.logExceptionSkipped(true, "DBMLicense", e);
				pmp = true;
			}
			ai.setPmp(pmp);
			// Integer flags count as true only when the stored value is exactly 1; any other value
			// reads as false.
			ai.setEnable(result.getInt(14) == 1);
			ai.setMp3Enable(result.getInt(15) == 1);
			ai.setUpdatedDate(result.getString(16));
			ai.setServiceIconPath(result.getString(17));
			ai.setLauncherImagePath(result.getString(18));
			ai.setHasFetchedInfo(result.getInt(19) == 1);
			boolean hasRegisteredDeviceId = result.getInt(20) == 1;
			ai.setRegistered(hasRegisteredDeviceId);
		}
		result.close();
		return ai;
	}

	/**
	 * Reads every row with the same column layout and mapping as getLicenseAuthInfo; returns null,
	 * not an empty list, when the table has no rows.
	 */
	public List<SessionInfo> getLicenseList() {
		LogHelper.logError(true, "DBMLicense", "getLicenseList");
		List<SessionInfo> aiList = null;
		String[] displayColumns = new String[] {
				COLUMN_NAME_LICENSE,
				COLUMN_NAME_USER,
				COLUMN_NAME_PLAY_TYPE,
				COLUMN_NAME_COMPANY_NAME,
				COLUMN_NAME_SERVICE_NAME,
				COLUMN_NAME_SERVICE_DOMAIN,
				COLUMN_NAME_SERVICE_ICON,
				COLUMN_NAME_LAUNCHER_IMAGE, 
				COLUMN_NAME_APP_EVENT, 
				COLUMN_NAME_ERROR, 
				COLUMN_NAME_ERROR_MESSAGE, 
				COLUMN_NAME_MESSAGE_TYPE,
				COLUMN_NAME_SCMS_URL,
				COLUMN_NAME_PMP,
				COLUMN_NAME_ENABLE,
				COLUMN_NAME_MP3_ENABLE,
				COLUMN_NAME_UPDATED_DATE,
				COLUMN_NAME_SERVICE_ICON_PATH,
				COLUMN_NAME_LAUNCHER_IMAGE_PATH,
				COLUMN_NAME_HAS_FETCHED_INFO,
				COLUMN_NAME_HAS_REGISTERED_DEVICE_ID,
			};
		Cursor result = database.query(TABLE_NAME, 
					displayColumns, 
					null, 
					null, 
					null, 
					null, 
					null);

		// do-while because moveToFirst has already placed the cursor on the first row, which must
		// be read before advancing.
		if (result.moveToFirst()) {
			aiList = new ArrayList<SessionInfo>();
			do {
				SessionInfo ai = new SessionInfo();
				
				ai.setLicenseKey(result.getString(0));
				ai.setUserId(result.getString(1));
				ai.setCompanyName(result.getString(3));
				ai.setServiceName(result.getString(4));
				ai.setServiceDomain(result.getString(5));
				ai.setServiceIcon(result.getString(6));
				ai.setLauncherImage(result.getString(7));
				ai.setEventUrl(result.getString(8));
				ai.setScmsUrl(result.getString(12));
				boolean pmp = false;
				try {
					pmp = result.getInt(13) == 1;
				} catch (Exception e) {
					// fall back to enabled when the column can't be read
					LogHelper.logExceptionSkipped(true, "DBMLicense", e);
					pmp = true;
				}
				ai.setPmp(pmp);
				ai.setEnable(result.getInt(14) == 1);
				ai.setMp3Enable(result.getInt(15) == 1);
				ai.setUpdatedDate(result.getString(16));
				
				ai.setServiceIconPath(result.getString(17));
				ai.setLauncherImagePath(result.getString(18));
				ai.setHasFetchedInfo(result.getInt(19) == 1);
				boolean hasRegisteredDeviceId = result.getInt(20) == 1;
				ai.setRegistered(hasRegisteredDeviceId);
				
				aiList.add(ai);
			} while(result.moveToNext());
		}
		result.close();
		return aiList;
	}

	/**
	 * Sets the playback limits on the row for the key pair; returns true when at least one row
	 * changed and false when none matches.
	 */
	public boolean updateFunctionLimitData(String license, String userId, int forceBaseplayer,
			float maxSpeedrate, int hiddenSpeedrate) {
		LogHelper.logError(true, "DBMLicense", "updateFunctionLimitData");
		ContentValues content = new ContentValues();
		content.put(COLUMN_NAME_FORCE_BASEPLAYER, forceBaseplayer);
		content.put(COLUMN_NAME_MAX_SPEEDRATE, maxSpeedrate);
		// A hiddenSpeedrate of -1 leaves the stored column untouched, while force_baseplayer and
		// max_speedrate are always written.
		if (hiddenSpeedrate != -1) {
			content.put(COLUMN_NAME_HIDDEN_SPEEDRATE, hiddenSpeedrate);
		}

		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		
		int res = database.update(TABLE_NAME, content, whereClause, new String[] { license, userId });
		return res > 0;
	}

	/**
	 * Writes only message_type; returns false when no row has this key pair.
	 */
	public boolean updateFunctionMessageType(String license, String userId, String msgType) {
		LogHelper.logError(true, "DBMLicense", "updateFunctionMessageType");
		LogHelper.logError(true, "DBMLicense", "updateFunctionMessageType >> license:" + license);
		LogHelper.logError(true, "DBMLicense", "updateFunctionMessageType >> userId:" + userId);
		LogHelper.logError(true, "DBMLicense", "updateFunctionMessageType >> msgType:" + msgType);
		ContentValues content = new ContentValues();
		content.put(COLUMN_NAME_MESSAGE_TYPE, msgType);

		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		
		int res = database.update(TABLE_NAME, content, whereClause, new String[] { license, userId });
		return res > 0;
	}

	/**
	 * Overwrites every stored field except cp_id, writing has_fetched_info and
	 * has_registered_device_id as 1 or 0. The row is chosen by the session's own license key and
	 * user id, so both must already match a stored row.
	 */
	public boolean updateLicenseAuthInfo(SessionInfo ai) {
		LogHelper.logError(true, "DBMLicense", "updateLicenseAuthInfo");
		ContentValues content = new ContentValues();
		content.put(COLUMN_NAME_USER, ai.getUserId());
		content.put(COLUMN_NAME_COMPANY_NAME, ai.getCompanyName());
		content.put(COLUMN_NAME_SERVICE_NAME, ai.getServiceName());
		content.put(COLUMN_NAME_SERVICE_DOMAIN, ai.getServiceDomain());
		content.put(COLUMN_NAME_SERVICE_ICON, ai.getServiceIcon());
		content.put(COLUMN_NAME_LAUNCHER_IMAGE, ai.getLauncherImage());
		content.put(COLUMN_NAME_APP_EVENT, ai.getEventUrl());
		content.put(COLUMN_NAME_SCMS_URL, ai.getScmsUrl());
		content.put(COLUMN_NAME_PMP, ai.isPmp());
		content.put(COLUMN_NAME_ENABLE, ai.isEnable());
		content.put(COLUMN_NAME_MP3_ENABLE, ai.isMp3Enable());
		content.put(COLUMN_NAME_UPDATED_DATE, ai.getUpdatedDate());
		content.put(COLUMN_NAME_SERVICE_ICON_PATH, ai.getServiceIconPath());
		content.put(COLUMN_NAME_LAUNCHER_IMAGE_PATH, ai.getLauncherImagePath());
		content.put(COLUMN_NAME_HAS_FETCHED_INFO, ai.isHasFetchedInfo() ? 1 : 0);
		content.put(COLUMN_NAME_HAS_REGISTERED_DEVICE_ID, ai.isRegistered() ? 1 : 0);

		String whereClause = String.format("%s=? AND %s=?", COLUMN_NAME_LICENSE, COLUMN_NAME_USER);
		
		// update returns the number of rows changed, so the result is true for one match or for
		// several rows sharing the pair.
		int res = database.update(TABLE_NAME, content, whereClause, new String[] { ai.getLicenseKey(), ai.getUserId() });
		return res > 0;
	}

    /**
     * Builds the icon path as the external player directory, then contents, then the MD5 hex of
     * the license key joined directly to the user id, then resources. Both image methods share
     * this one folder per pair, and it is created here even if the file is never written.
     */
    public static String getServiceIconPath(String cpId, String userId) {
    	String path = StarplayerApplication.getExternalStarPlayerDir();
    	path += "/contents/";
    	path += Md5Hash.toHex(Md5Hash.md5(cpId + userId)) + "/resources";
    	File resourceDir = new File (path);
    	if (!resourceDir.exists()) {
    		resourceDir.mkdirs();
    	}

    	path += "/svcicon.png";
    	return path;
    }

    /**
     * Uses the same folder as getServiceIconPath; only the file name, launcher.png, differs.
     */
    public static String getLauncherImagePath(String cpId, String userId) {
    	String path = StarplayerApplication.getExternalStarPlayerDir();
    	path += "/contents/";
    	path += Md5Hash.toHex(Md5Hash.md5(cpId + userId)) + "/resources";
    	File resourceDir = new File (path);
    	if (!resourceDir.exists()) {
    		resourceDir.mkdirs();
    	}

    	path += "/launcher.png";
    	return path;
    }
	
}
