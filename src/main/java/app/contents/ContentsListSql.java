/*
 * Builds SQLite statement strings for a contents_list table, a playback index table and a
 * category_info table, plus four ALTER statements that each add one contents_list column. Each
 * method only formats a fixed template with fixed names and runs nothing; the caller passes the
 * string to a database.
 */
package app.contents;

public class ContentsListSql {
    // Create query
    public static String createContentsListTable() {
        // Fifteen columns keyed by a 32-character text id. Without IF NOT EXISTS, executing this
        // on a database that already holds contents_list raises an error. The UNSIGNED BIG INT
        // columns get SQLite integer affinity because the type name contains INT.
        return String.format("CREATE TABLE %s (" +
                        "%s VARCHAR(32) PRIMARY KEY, " +
                        "%s VARCHAR(32) NOT NULL, " +
                        "%s VARCHAR(256) NOT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(100) NOT NULL, " +
                        "%s VARCHAR(100) NOT NULL, " +
                        "%s VARCHAR(256) NOT NULL, " +
                        "%s DATETIME DEFAULT NULL, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0, " +
                        "%s UNSIGNED BIG INT DEFAULT 0, " +
                        "%s VARCHAR(16) NOT NULL, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0, " +
                        "%s DATETIME DEFAULT NULL);",
                "contents_list",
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
                "last_access_date");
    }

    public static String createPlaybackIndexTable() {
        // The only create statement here with IF NOT EXISTS, so running it again on an existing
        // database leaves the table as it is instead of failing.
        return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                        "%s VARCHAR(64) PRIMARY KEY, " +
                        "%s UNSIGNED BIG INT DEFAULT 0, " +
                        "%s VARCHAR(256) DEFAULT NULL);",
                "idx_playback_info_list",
                "idx_id",
                "idx_time",
                "idx_title");
    }

    public static String createCategoryInfoTable() {
        // row_id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it and does not reuse
        // values; thumbnail_fetched starts at 0 when not given.
        return String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR(128) NOT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s VARCHAR(256) DEFAULT NULL, " +
                        "%s INTEGER DEFAULT 0);",
                "category_info",
                "row_id",
                "category_path",
                "thumbnail_url",
                "thumbnail_path",
                "thumbnail_fetched");
    }

    // Alter table
    public static String alterAddReferer() {
        // Each ALTER adds a column that createContentsListTable already defines, so these apply
        // only to a contents_list table created without that column; SQLite rejects adding a
        // column name that already exists.
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;",
                "contents_list",
                "referer");
    }

    public static String alterAddUserParam() {
        return String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(256) DEFAULT NULL;",
                "contents_list",
                "user_param");
    }

    public static String alterAddLimitTerm() {
        return String.format("ALTER TABLE %s ADD COLUMN %s UNSIGNED BIG INT NOT NULL DEFAULT 0;",
                "contents_list",
                "limit_term");
    }

    public static String alterAddLastAccessDate() {
        return String.format("ALTER TABLE %s ADD COLUMN %s DATETIME DEFAULT NULL;",
                "contents_list",
                "last_access_date");
    }
}
