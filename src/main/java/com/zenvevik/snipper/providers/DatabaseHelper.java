/*
 * Creates, upgrades and clears the app's SQLite database from a fixed list of table definitions.
 * onCreate builds one CREATE TABLE statement per listed table from its columns. onUpgrade drops
 * every listed table and calls onCreate again, and deleteAllData empties every listed table in one
 * transaction. Adding a table means adding it to TABLES, and a schema change to an existing table
 * reaches installed databases only when DATABASE_VERSION is raised.
 */
package com.zenvevik.snipper.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;

/**
 * Opens the provider's database and creates one table for every Table the provider serves.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "snipper.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which discards all
     * stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    private static final Table[] TABLES = {
            new ClipsToUploadTable(),
            new SuggestedClipTable(),
            new HomeTimelineItemTable(),
            new MyTagsTable(),
            new NewsItemTable()
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : TABLES) {
            db.execSQL(getCreateStatement(table));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBGConfig.allowLogs) Log.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion + ", recreating all tables");
        for (Table table : TABLES) {
            // IF EXISTS keeps the drop from failing for a table added to TABLES after the old
            // database was created.
            db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }
        onCreate(db);
    }

    /**
     * Removes every row from every table, e.g. when the user logs out.
     */
    public void deleteAllData() {
        if (DBGConfig.allowLogs) Log.d(TAG, "deleteAllData");
        SQLiteDatabase db = getWritableDatabase();
        // All tables are cleared in one transaction. If any delete throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so no table is
        // emptied.
        db.beginTransaction();
        try {
            for (Table table : TABLES) {
                db.delete(table.getName(), null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Closes the helper's database afterwards; the next getWritableDatabase or
        // getReadableDatabase call opens it again.
        close();
    }

    /**
     * Joins each column as name, type and, when non-null, constraint, separated by commas. For
     * MyTagsTable the columns after the id become "tag TEXT, feed_id TEXT, date_inserted INTEGER".
     */
    private static String getCreateStatement(Table table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(table.getName()).append(" (");
        Column[] columns = table.getTableDefinition();
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(column.mColName).append(' ').append(column.mColType);
            if (column.mColConstraint != null) {
                sql.append(' ').append(column.mColConstraint);
            }
        }
        sql.append(')');
        return sql.toString();
    }
}
