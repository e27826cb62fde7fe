/*
 * Holds the table and column names and builds the SQL text that LicenseDatabase uses to create
 * license_list and to add columns during upgrades. Each method only returns a string; running it
 * is left to the caller.
 */
package app.contents;

public class LicenseSql {

	static public final String TABLE_NAME = "license_list";
	static public final String COLUMN_NAME_ID = "row_id";
	/**
	 * cp_id and user_id together identify a row in every lookup and update.
	 */
	static public final String COLUMN_NAME_LICENSE = "cp_id";
	static public final String COLUMN_NAME_USER = "user_id";
	static public final String COLUMN_NAME_PASSWORD = "user_password";
	static public final String COLUMN_NAME_PLAY_TYPE = "play_type";

	static public final String COLUMN_NAME_COMPANY_NAME = "company_name";
	static public final String COLUMN_NAME_SERVICE_NAME = "service_name";
	static public final String COLUMN_NAME_SERVICE_DOMAIN = "service_domain";
	static public final String COLUMN_NAME_SERVICE_ICON = "service_icon";
	static public final String COLUMN_NAME_LAUNCHER_IMAGE = "launcher_image";
	static public final String COLUMN_NAME_APP_EVENT = "app_event";
	static public final String COLUMN_NAME_ERROR = "error";
	static public final String COLUMN_NAME_ERROR_MESSAGE = "message";
	static public final String COLUMN_NAME_MESSAGE_TYPE = "message_type";
	static public final String COLUMN_NAME_SCMS_URL = "scms_url";
	static public final String COLUMN_NAME_PMP = "pmp";
	static public final String COLUMN_NAME_ENABLE = "enable";
	// locally stored copies of service_icon / launcher_image
	static public final String COLUMN_NAME_SERVICE_ICON_PATH = "service_icon_path";
	static public final String COLUMN_NAME_LAUNCHER_IMAGE_PATH = "launcher_image_path";
	static public final String COLUMN_NAME_HAS_FETCHED_INFO = "has_fetched_info";
	static public final String COLUMN_NAME_HAS_REGISTERED_DEVICE_ID = "has_registered_device_id";
	static public final String COLUMN_NAME_FORCE_BASEPLAYER = "force_baseplayer";
	static public final String COLUMN_NAME_MAX_SPEEDRATE = "max_speedrate";
	static public final String COLUMN_NAME_HIDDEN_SPEEDRATE = "hidden_speedrate";
	static public final String COLUMN_NAME_MP3_ENABLE = "mp3_enable";

	static public final String COLUMN_NAME_UPDATED_DATE = "updated_date"; 

	
	/**
	 * Builds the full current schema in one CREATE TABLE, used when the database file is new.
	 */
	static public String createLicenseTable() {
		// Placeholders are filled in argument order, so each column name must line up with the
		// type at the same position; e.g. COLUMN_NAME_PASSWORD is the fourth name after TABLE_NAME
		// and gets the fourth type, VARCHAR(32). The auto_login column is named by a literal. Here
		// pmp defaults to 0 and enable defaults to 1.
		return String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"%s VARCHAR(128) NOT NULL, " +
				"%s VARCHAR(32) DEFAULT NULL, " +
				"%s VARCHAR(32) DEFAULT NULL, " +
				"%s INTEGER  DEFAULT 0, " +
				"%s VARCHAR(12) DEFAULT NULL, " +
				"%s VARCHAR(32) DEFAULT NULL, " +
				"%s VARCHAR(32) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s INTEGER  DEFAULT 0, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s VARCHAR(32) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s INTEGER DEFAULT 1, " +
				"%s INTEGER DEFAULT 0, " +
				"%s INTEGER DEFAULT 0, " +
				"%s DATETIME DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s VARCHAR(256) DEFAULT NULL, " +
				"%s INTEGER DEFAULT 0, " +
				"%s INTEGER DEFAULT 0, " +
				"%s INTEGER DEFAULT 0, " +
				"%s REAL DEFAULT 0, " +
				"%s INTEGER DEFAULT 0);", 
				TABLE_NAME,
				
				COLUMN_NAME_ID,
				COLUMN_NAME_LICENSE,
				COLUMN_NAME_USER,
				COLUMN_NAME_PASSWORD,
				"auto_login",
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
				COLUMN_NAME_ENABLE,
				COLUMN_NAME_MP3_ENABLE,
				COLUMN_NAME_PMP,
				COLUMN_NAME_UPDATED_DATE,
				COLUMN_NAME_SERVICE_ICON_PATH,
				COLUMN_NAME_LAUNCHER_IMAGE_PATH,
				COLUMN_NAME_HAS_FETCHED_INFO,
				COLUMN_NAME_HAS_REGISTERED_DEVICE_ID,
				COLUMN_NAME_FORCE_BASEPLAYER,
				COLUMN_NAME_MAX_SPEEDRATE,
				COLUMN_NAME_HIDDEN_SPEEDRATE
				);
	}

	/**
	 * Used when upgrading from version 1; unlike the create statement, existing rows get pmp 1
	 * through DEFAULT 1.
	 */
	static public String alterAddPmp() {
		return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1;", 
				TABLE_NAME,
				COLUMN_NAME_PMP
				);
	}

	/**
	 * Added for files at version 1 or 2; existing rows get 0.
	 */
	static public String alterAddForceBaseplayer() {
		return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", 
				TABLE_NAME,
				COLUMN_NAME_FORCE_BASEPLAYER
				);
	}

	/**
	 * Runs at the end of every matched upgrade path, from version 1 through 4.
	 */
	static public String alterAddHiddenSpeedrate() {
		return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", 
				TABLE_NAME,
				COLUMN_NAME_HIDDEN_SPEEDRATE
				);
	}

	/**
	 * REAL, matching the float that LicenseDatabase's limit methods read and write.
	 */
	static public String alterAddMaxSpeedrate() {
		return String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0;", 
				TABLE_NAME,
				COLUMN_NAME_MAX_SPEEDRATE
				);
	}

	/**
	 * Added for files at version 1, 2 or 3; existing rows get 0.
	 */
	static public String alterAddMp3Enable() {
		return String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", 
				TABLE_NAME,
				COLUMN_NAME_MP3_ENABLE
				);
	}
}
