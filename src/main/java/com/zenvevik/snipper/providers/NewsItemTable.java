/*
 * Describes the database table that stores news items for the app's content provider. It gives the
 * table name, the column definitions in a fixed order, the content URI that addresses the table,
 * and a default sort order that puts the newest items first.
 */
package com.zenvevik.snipper.providers;

import android.net.Uri;

// row: news item, _id holds the server's news item id
public class NewsItemTable extends Table {
    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Column[] getTableDefinition() {
        return mAllColumns;
    }

    public static final String TABLE_NAME = "news_items";

    // Columns
    public static final Column mId = new Column(Table._ID, "TEXT", "PRIMARY KEY");
    public static final Column mTimestamp = new Column("timestamp", "INTEGER", null);
    public static final Column mEventType = new Column("event_type", "TEXT", null);
    /**
     * Holds a number rather than a boolean; NewsItemView writes 1 here once the server has
     * accepted the read mark.
     */
    public static final Column mIsRead = new Column("is_read", "INT", null);
    public static final Column mActorId = new Column("actor_id", "TEXT", null);
    public static final Column mActorDisplayName = new Column("actor_display_name", "TEXT", null);
    public static final Column mActorSnippername = new Column("actor_snippername", "TEXT", null);
    public static final Column mActorProfilePicUrl = new Column("actor_profile_pic_url", "TEXT", null);
    public static final Column mClipId = new Column("clip_id", "TEXT", null);
    public static final Column mClipStillUrl = new Column("clip_still_url", "TEXT", null);
    public static final Column mClipTitle = new Column("clip_title", "TEXT", null);

    /**
     * getTableDefinition returns this array, so a new column has to be added here as well, or the
     * table definition leaves it out.
     */
    public static final Column[] mAllColumns = {
            mId,
            mTimestamp,
            mEventType,
            mIsRead,
            mActorId,
            mActorDisplayName,
            mActorSnippername,
            mActorProfilePicUrl,
            mClipId,
            mClipStillUrl,
            mClipTitle
    };

    public static final Uri CONTENT_URI = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + NewsItemTable.TABLE_NAME);

    /**
     * Descending timestamp, so an item with timestamp 200 is listed before one with 100.
     */
    public static final String DEFAULT_SORT_ORDER = mTimestamp.mColName + " DESC";
}
