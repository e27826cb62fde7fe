/*
 * Supplies the CREATE TABLE statements for the favorite and recent-play tables that
 * ContentsUsageDb's helper runs on first open.
 */
package app.contents;

public class UsageSchema {
    public static String createFavoriteTable() {
        // fpath holds the thumbnail file path that deleteFavorite removes from disk along with the
        // row.
        return String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR(32) NOT NULL, " +
                        "%s VARCHAR(256) NOT NULL, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0);",
                "favorite_list", "fid", "id", "fpath", "fpos");
    }

    /**
     * fid aliases ROWID, which lets callers read it back by ROWID. update_date defaults to
     * SQLite's CURRENT_TIMESTAMP in UTC, but saveRecentPlay always supplies local time.
     */
    public static String createRecentTable() {
        return String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s VARCHAR(32), " +
                        "%s VARCHAR(32) NOT NULL, " +
                        "%s VARCHAR(16) NOT NULL, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0, " +
                        "%s UNSIGNED BIG INT NOT NULL DEFAULT 0, " +
                        "%s DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);",
                "recent_contents_list",
                "fid", "userId", "contentId", "play_type", "last_play_position", "total_play_time", "update_date");
    }
}
