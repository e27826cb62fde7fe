package app.model;

/**
 * An SQL statement with its values kept apart, bound as parameters when it runs.
 */
public final class Query {
    private final String sql;
    private final String[] args;

    public Query(String sql, String... args) {
        this.sql = sql;
        // With no values, args is an empty array, not null. The array is kept, not copied.
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public String[] getArgs() {
        return args;
    }
}
