/*
 * Declares the schema and content URIs of the outbox table, which holds clips queued for upload
 * with their share settings and upload progress. DatabaseHelper turns getName and
 * getTableDefinition into its CREATE TABLE statement, and the public column constants give other
 * code the names to query by.
 */
package com.zenvevik.snipper.providers;

import android.net.Uri;

// row: clip waiting in the outbox to be uploaded
public class ClipsToUploadTable extends Table {
    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Column[] getTableDefinition() {
        return mAllColumns;
    }

    /**
     * Used both as the SQL table name and as the URI path segment below, so the two always match.
     */
    public static final String TABLE_NAME = "clips_to_upload";

    // Columns
    public static final Column mId = new Column(Table._ID, "INTEGER", "PRIMARY KEY AUTOINCREMENT");
    public static final Column mTitle = new Column("title", "TEXT", null);
    public static final Column mDescription = new Column("description", "TEXT", null);
    public static final Column mFile = new Column("file", "TEXT", null);
    public static final Column mLatitude = new Column("latitude", "TEXT", null);
    public static final Column mLongitude = new Column("longitude", "TEXT", null);
    public static final Column mPostToFacebook = new Column("post_to_facebook", "INT", null);
    public static final Column mFacebookText = new Column("facebook_text", "TEXT", null);
    public static final Column mFacebookToken = new Column("facebook_token", "TEXT", null);
    public static final Column mPostToTwitter = new Column("post_to_twitter", "INT", null);
    public static final Column mTwitterText = new Column("twitter_text", "TEXT", null);
    public static final Column mTwitterOAuthToken = new Column("twitter_oauth_token", "TEXT", null);
    public static final Column mTwitterOAuthSecret = new Column("twitter_oauth_secret", "TEXT", null);
    public static final Column mPercentageUploaded = new Column("percentage_uploaded", "INT", null);
    public static final Column mAutomaticUpload = new Column("automatic_upload", "INT", null);
    public static final Column mUploadInProgress = new Column("upload_in_progress", "INT", null);

    /**
     * The array must stay below the column fields. Static fields initialize in textual order, so
     * moving it above them would fill it with nulls. Its order is also the column order of the
     * created table.
     */
    public static final Column[] mAllColumns = {
            mId,
            mTitle,
            mDescription,
            mFile,
            mLatitude,
            mLongitude,
            mPostToFacebook,
            mFacebookText,
            mFacebookToken,
            mPostToTwitter,
            mTwitterText,
            mTwitterOAuthToken,
            mTwitterOAuthSecret,
            mPercentageUploaded,
            mAutomaticUpload,
            mUploadInProgress
    };

    public static final Uri CONTENT_URI = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + ClipsToUploadTable.TABLE_NAME);
    /**
     * The trailing slash lets an id be appended directly: the base plus "7" gives the URI of row
     * 7.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + SnipperDataProvider.AUTHORITY + "/" + ClipsToUploadTable.TABLE_NAME + "/");
}
