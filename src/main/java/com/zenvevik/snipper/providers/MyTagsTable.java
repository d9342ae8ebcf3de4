/*
 * Declares the schema, content URI and default sort of the local table of tags the user follows,
 * keyed by the server's tag id.
 */
package com.zenvevik.snipper.providers;

import android.net.Uri;

// row: tag the user follows, _id holds the server's tag id
public class MyTagsTable extends Table {
    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Column[] getTableDefinition() {
        return mAllColumns;
    }

    public static final String TABLE_NAME = "my_tags";

    // Columns
    public static final Column mId = new Column(Table._ID, "TEXT", "PRIMARY KEY");
    public static final Column mTag = new Column("tag", "TEXT", null);
    public static final Column mFeedId = new Column("feed_id", "TEXT", null);
    public static final Column mDateInserted = new Column("date_inserted", "INTEGER", null);

    public static final Column[] mAllColumns = {
            mId,
            mTag,
            mFeedId,
            mDateInserted
    };

    public static final Uri CONTENT_URI = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + MyTagsTable.TABLE_NAME);

    /**
     * Sorts by tag text ascending with SQLite's default binary collation, so uppercase tags come
     * before lowercase ones.
     */
    public static final String DEFAULT_SORT_ORDER = mTag.mColName + " ASC";
}
