/*
 * Builds the SQL text for the missed_app_event table: the full CREATE TABLE used on first open and
 * in the version 10 rebuild, and the ALTER TABLE ADD COLUMN statements that onUpgrade runs to
 * bring older files up to date. These methods only return strings; MissedAppEventDb runs them.
 */
package app.contents;

public class MissedAppEventSql {
    public static String addBeginContentDateSql()
    {
        // This ALTER declares VARCHAR(256), while the CREATE statement gives this column
        // VARCHAR(32). SQLite does not enforce VARCHAR lengths, so both hold the joined
        // value::suffix text.
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;", "missed_app_event", "begin_content_date");
    }

    public static String addContentDurationSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;", "missed_app_event", "content_duration");
    }

    public static String addDeviceModelSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(64) DEFAULT NULL;", "missed_app_event", "device_model");
    }

    public static String addLicenseSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(64) DEFAULT NULL;", "missed_app_event", "license");
    }

    /**
     * Adds play_ratio. MissedAppEventDb neither writes nor reads this column; the value it reports
     * as play_ratio comes from begin_content_date.
     */
    public static String addPlayRatioSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;", "missed_app_event", "play_ratio");
    }

    public static String addLatestPlaytimeSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;", "missed_app_event", "latest_playtime");
    }

    public static String addSumLatestPlaytimeSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(32) DEFAULT NULL;", "missed_app_event", "sum_latest_playtime");
    }

    public static String addUserParamSql()
    {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;", "missed_app_event", "user_param");
    }

    /**
     * Creates 24 columns in all. idx is an autoincrementing primary key. event_url, event,
     * license, user_id and device_id are NOT NULL. All the rest default to NULL, and from
     * play_time onward each is VARCHAR(32).
     */
    public static String createMissedAppEventTableSql()
    {
        return String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR(256) NOT NULL, %s VARCHAR(64) NOT NULL, %s VARCHAR(64) NOT NULL, %s VARCHAR(64) NOT NULL, %s VARCHAR(256) DEFAULT NULL, %s VARCHAR(64) NOT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(64) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL, %s VARCHAR(32) DEFAULT NULL);", "missed_app_event", "idx", "event_url", "event", "license", "user_id", "user_param", "device_id", "device_model", "os_version", "app_version", "state", "content_id", "content_url", "play_type", "play_time", "latest_playtime", "sum_latest_playtime", "current_position", "content_duration", "date", "begin_content_date", "play_ratio", "latest_ratio_playtime", "loopback_playtime");
    }
}
