/*
 * Describes the suggested-clip table for the provider: its name, fourteen column definitions
 * collected in mAllColumns and returned by getTableDefinition, content URIs built from the
 * provider's authority, the dir MIME type that getType returns, and a default sort by weight in
 * descending order. The provider reads TABLE_NAME, CONTENT_TYPE and DEFAULT_SORT_ORDER statically,
 * while getName and getTableDefinition serve callers that hold it as a Table.
 */
package com.zenvevik.snipper.providers;

import android.net.Uri;

// row: suggested-clip
public class SuggestedClipTable extends Table {
    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Column[] getTableDefinition() {
        return mAllColumns;
    }

    /**
     * Used both as the database table name and as the URI path segment that the provider registers
     * as SUGGESTED_CLIP.
     */
    public static final String TABLE_NAME = "suggested_clip";

    // Columns
    public static final Column mClipId = new Column(Table._ID, "TEXT", "PRIMARY KEY");
    /**
     * This column drives DEFAULT_SORT_ORDER, so rows with the highest weight come first.
     */
    public static final Column mWeight = new Column("weight", "FLOAT", null);
    public static final Column mTitle = new Column("title", "TEXT", null);
    public static final Column mPosterName = new Column("poster_name", "TEXT", null);
    public static final Column mPosterId = new Column("poster_id", "TEXT", null);
    public static final Column mPosterThumbUrl = new Column("poster_thumb_url", "TEXT", null);
    public static final Column mDatePosted = new Column("date_posted", "DATETIME", null);
    public static final Column mDuration = new Column("duration", "TEXT", null);
    public static final Column mNrComments = new Column("nr_comments", "INT", null);
    public static final Column mNrLikes = new Column("nr_likes", "INT", null);
    public static final Column mIsLiking = new Column("is_liking", "INT", null);
    public static final Column mVideoUrl = new Column("video_url", "TEXT", null);
    public static final Column mThumbUrl = new Column("thumb_url", "TEXT", null);
    public static final Column mStillUrl = new Column("still_url", "TEXT", null);

    /**
     * getTableDefinition returns the columns in this listed order, not in declaration order.
     */
    public static final Column[] mAllColumns = {
            mWeight,
            mTitle,
            mDatePosted,
            mDuration,
            mPosterName,
            mPosterThumbUrl,
            mClipId,
            mPosterId,
            mStillUrl,
            mVideoUrl,
            mThumbUrl,
            mNrComments,
            mNrLikes,
            mIsLiking
    };

    public static final Uri CONTENT_URI = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + SuggestedClipTable.TABLE_NAME);
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + SuggestedClipTable.TABLE_NAME + "/");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zenvevik.snipper.suggested_clip";

    /**
     * Built from the weight column's name, giving "weight DESC" when the caller supplies no sort
     * order.
     */
    public static final String DEFAULT_SORT_ORDER = mWeight.mColName + " DESC";
}
