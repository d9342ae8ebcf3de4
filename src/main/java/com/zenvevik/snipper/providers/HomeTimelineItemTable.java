/*
 * Declares the schema, content URI and default sort of the cached home timeline. Each row holds
 * one timeline event, with the clip and poster fields stored as flat columns. DatabaseHelper
 * creates the table from getTableDefinition.
 */
package com.zenvevik.snipper.providers;

import android.net.Uri;

// row: home-timeline item, _id holds the server's timeline event id
public class HomeTimelineItemTable extends Table {
    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Column[] getTableDefinition() {
        return mAllColumns;
    }

    public static final String TABLE_NAME = "timeline_items";

    // Columns
    public static final Column mId = new Column(Table._ID, "TEXT", "PRIMARY KEY");
    public static final Column mClipId = new Column("clip_id", "TEXT", null);
    public static final Column mTitle = new Column("title", "TEXT", null);
    public static final Column mPosterName = new Column("poster_name", "TEXT", null);
    public static final Column mPosterId = new Column("poster_id", "TEXT", null);
    public static final Column mPosterThumbUrl = new Column("poster_thumb_url", "TEXT", null);
    /**
     * DATETIME is not a native SQLite type and gets NUMERIC affinity, so the default sort compares
     * whatever values are written here.
     */
    public static final Column mDatePosted = new Column("date_posted", "DATETIME", null);
    public static final Column mDuration = new Column("duration", "TEXT", null);
    public static final Column mNrComments = new Column("nr_comments", "INT", null);
    public static final Column mNrLikes = new Column("nr_likes", "INT", null);
    public static final Column mIsLiking = new Column("is_liking", "INT", null);
    public static final Column mVideoUrl = new Column("video_url", "TEXT", null);
    public static final Column mThumbUrl = new Column("thumb_url", "TEXT", null);
    public static final Column mStillUrl = new Column("still_url", "TEXT", null);
    public static final Column mRepostedClipId = new Column("reposted_clip_id", "TEXT", null);

    /**
     * The array order, not the field order, sets the column order of the created table:
     * date_posted comes fourth even though it is declared seventh. The array must stay below the
     * column fields, because static initializers run in textual order.
     */
    public static final Column[] mAllColumns = {
            mId,
            mClipId,
            mTitle,
            mDatePosted,
            mDuration,
            mPosterName,
            mPosterThumbUrl,
            mPosterId,
            mStillUrl,
            mVideoUrl,
            mThumbUrl,
            mNrComments,
            mNrLikes,
            mIsLiking,
            mRepostedClipId
    };

    public static final Uri CONTENT_URI = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + HomeTimelineItemTable.TABLE_NAME);

    /**
     * Newest first: rows sort by date_posted descending. The string is built from the column
     * constant, so a renamed column keeps the sort valid.
     */
    public static final String DEFAULT_SORT_ORDER = mDatePosted.mColName + " DESC";
}
