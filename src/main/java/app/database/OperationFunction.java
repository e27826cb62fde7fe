/*
 * Adapts a Query to DatabaseOperations.Operation. apply casts its argument to SQLiteDatabase and
 * passes it, together with the stored query, to the owner's runOperation.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.model.Query;

final class OperationFunction implements DatabaseOperations.Operation {

    private final DatabaseOperations owner;
    private final Query query;

    /**
     * Private, so instances come only from create.
     */
    private OperationFunction(DatabaseOperations owner, Query query) {
        this.owner = owner;
        this.query = query;
    }

    public static DatabaseOperations.Operation create(DatabaseOperations owner, Query query) {
        return new OperationFunction(owner, query);
    }

    @Override
    public Object apply(Object sqLiteDatabase) {
        return owner.runOperation(query, (SQLiteDatabase) sqLiteDatabase);
    }

}
