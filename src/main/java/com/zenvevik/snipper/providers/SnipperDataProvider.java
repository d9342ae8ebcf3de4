package com.zenvevik.snipper.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;

public class SnipperDataProvider extends ContentProvider {
    /**
     * Shared authority for every registered URI; SuggestedClipTable builds its CONTENT_URI from
     * it, so the two must stay in step.
     */
    public static final String AUTHORITY = "com.zenvevik.SnipperDataProvider";

    private static final String TAG = SnipperDataProvider.class.getSimpleName();

    // UriMatcher static "constants"
    private static final int CLIPS_TO_UPLOAD = 11;
    private static final int CLIPS_TO_UPLOAD_ID = 12;
    /**
     * SUGGESTED_CLIP has only a collection route, with no matching ID code, so single suggested
     * clips cannot be addressed by URI.
     */
    private static final int SUGGESTED_CLIP = 13;
    private static final int SUGGESTED_CHANNEL = 14;
    private static final int TIMELINE_FEED_CLIP = 15;
    private static final int TIMELINE_FEED_CLIP_ID = 16;
    private static final int MY_TAGS = 17;
    private static final int MY_TAGS_ID = 18;
    private static final int NEWS_EVENTS = 19;
    private static final int NEWS_EVENTS_ID = 20;

    /**
     * With NO_MATCH, an unregistered URI matches as -1, which every helper switch rejects with
     * IllegalArgumentException.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mDbHelper;

    public SnipperDataProvider() {
        mUriMatcher.addURI(AUTHORITY, ClipsToUploadTable.TABLE_NAME, CLIPS_TO_UPLOAD);
        mUriMatcher.addURI(AUTHORITY, ClipsToUploadTable.TABLE_NAME + "/*", CLIPS_TO_UPLOAD_ID);
        mUriMatcher.addURI(AUTHORITY, SuggestedClipTable.TABLE_NAME, SUGGESTED_CLIP);
        mUriMatcher.addURI(AUTHORITY, HomeTimelineItemTable.TABLE_NAME, TIMELINE_FEED_CLIP);
        mUriMatcher.addURI(AUTHORITY, HomeTimelineItemTable.TABLE_NAME + "/*", TIMELINE_FEED_CLIP_ID);
        mUriMatcher.addURI(AUTHORITY, MyTagsTable.TABLE_NAME, MY_TAGS);
        mUriMatcher.addURI(AUTHORITY, MyTagsTable.TABLE_NAME + "/*", MY_TAGS_ID);
        mUriMatcher.addURI(AUTHORITY, NewsItemTable.TABLE_NAME, NEWS_EVENTS);
        mUriMatcher.addURI(AUTHORITY, NewsItemTable.TABLE_NAME + "/*", NEWS_EVENTS_ID);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; each data method requests a readable or writable database
        // from it when called.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // An unmatched URI fails in getTableNameByUriCode's default branch before any SQL runs.
        int uriCode = mUriMatcher.match(uri);
        String tableName = getTableNameByUriCode(uriCode);

        if(isUriCodeAnItem(uriCode)) {
            // if it's an item, select on the id

            // limit the query to one row at most by querying a single ID
            qb.setTables(tableName);
            // Example: selection "title=?" with args ["x"] on a row URI ending in 42 becomes
            // "(title=?) AND (_id=?)" with args ["x","42"]; the id is bound as an argument, not
            // spliced into the SQL.
            selection = DatabaseUtilsCompat.concatenateWhere(selection, BaseColumns._ID + "=?");

            // add value to selection args list
            selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        } else {
            // if it's a list then just select on returned rows
            qb.setTables(tableName);
        }

        // if they didn't ask for specific sortOrder, use the default
        if (TextUtils.isEmpty(sortOrder)) {
            // Each table supplies its own default; clips-to-upload falls back to _id ascending.
            sortOrder = getDefaultSortOrderByUriCode(uriCode);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // No GROUP BY or HAVING is applied, so rows come back as filtered and sorted.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {

        String contentType;

        // Collection codes give a vnd.android.cursor.dir type and ID codes a
        // vnd.android.cursor.item type; suggested clips take their dir type from
        // SuggestedClipTable.
        switch (mUriMatcher.match(uri)) {
            case CLIPS_TO_UPLOAD:
                contentType = "vnd.android.cursor.dir/vnd.zenvevik.snipper.clips-to-upload";
                break;

            case CLIPS_TO_UPLOAD_ID:
                contentType = "vnd.android.cursor.item/vnd.zenvevik.snipper.clips-to-upload";
                break;

            case SUGGESTED_CLIP:
                contentType = SuggestedClipTable.CONTENT_TYPE;
                break;

            case TIMELINE_FEED_CLIP:
                contentType = "vnd.android.cursor.dir/vnd.zenvevik.snipper.timeline_clips";
                break;

            case TIMELINE_FEED_CLIP_ID:
                contentType = "vnd.android.cursor.item/vnd.zenvevik.snipper.timeline_clip";
                break;

            case MY_TAGS:
                contentType = "vnd.android.cursor.dir/vnd.zenvevik.snipper.my-tags";
                break;

            case MY_TAGS_ID:
                contentType = "vnd.android.cursor.item/vnd.zenvevik.snipper.my-tag";
                break;

            case NEWS_EVENTS:
                contentType = "vnd.android.cursor.dir/vnd.zenvevik.snipper.news_items";
                break;

            case NEWS_EVENTS_ID:
                contentType = "vnd.android.cursor.item/vnd.zenvevik.snipper.news_item";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return contentType;
    }

    // inserts multiple rows at a time
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Only collection URIs are accepted here; an unmatched URI throws inside isUriCodeAnItem.
        int uriCode = mUriMatcher.match(uri);
        if(isUriCodeAnItem(uriCode)) {
            throw new IllegalArgumentException("bulkInsert: Cannot insert single rows URI " + uri);
        }

        // Any value for "replace", even an empty one such as "?replace=", switches to
        // replaceOrThrow, so a conflicting row is replaced instead of aborting the batch.
        String replaceOnInsert = uri.getQueryParameter("replace");
        String tableName = getTableNameByUriCode(uriCode);

        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        long newID;
        // All rows share one transaction: if any row throws, endTransaction runs without
        // setTransactionSuccessful, so earlier rows in the batch are rolled back too and the
        // exception reaches the caller.
        sqlDB.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if(replaceOnInsert != null) {
                    newID = sqlDB.replaceOrThrow(tableName, null, cv);
                } else {
                    newID = sqlDB.insertOrThrow(tableName, null, cv);
                }
                // A row id of zero or below is treated as a failed insert and rolls back the whole
                // batch.
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }

        // The array length equals the rows written, because any failure would have thrown; an
        // empty array returns 0 and sends no notification.
        int inserted = values.length;
        if(inserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return inserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int uriCode = mUriMatcher.match(uri);
        String tableName = getTableNameByUriCode(uriCode);

        // Check to see if table is valid
        if (tableName == null) {
            // invalid uri type inserted
            throw new IllegalArgumentException("Could not match URI to a valid tablename");
        }

        ContentValues values;
        // A null argument is turned into empty ContentValues so the insert call always receives an
        // object.
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Unlike bulkInsert, these calls return -1 instead of throwing on failure; that value
        // reaches the SQLException below.
        long rowId = uri.getQueryParameter("replace") != null ? db.replace(tableName, null, values) : db.insert(tableName, null, values);

        // If record is added successfully
        if (rowId >= 0) {
            // The new row's URI is the request URI with the row id appended as a path segment, for
            // example ".../<table>/7"; the notification goes to this item URI.
            Uri itemUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(itemUri, null);
            return itemUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int rowsDeleted;

        int uriCode = mUriMatcher.match(uri);
        String tableName = getTableNameByUriCode(uriCode);

        // Row URIs are narrowed to their _id in the same way as in query.
        if (isUriCodeAnItem(uriCode)) {
            rowsDeleted = db.delete(tableName, DatabaseUtilsCompat.concatenateWhere(selection, BaseColumns._ID + "=?"), DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}));
        } else {
            rowsDeleted = db.delete(tableName, selection, selectionArgs);
        }

        // Observers are notified even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        assert values != null;
        // Null or empty values return 0 without opening the database or notifying observers.
        if(values == null || values.size() == 0){
            return 0;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int rowsUpdated;

        int uriCode = mUriMatcher.match(uri);
        String tableName = getTableNameByUriCode(uriCode);

        // Row URIs are narrowed by _id as in query and delete; collection URIs use only the
        // caller's selection.
        if (isUriCodeAnItem(uriCode)) {
            rowsUpdated = db.update(tableName, values, DatabaseUtilsCompat.concatenateWhere(selection, BaseColumns._ID + "=?"), DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}));
        } else {
            rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        }


        // Notification is sent even when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    // Return the appropriate table name for a given UriMatcher code
    private String getTableNameByUriCode(int uriCode) {
        String tableName;

        // The collection and ID codes of one table map to the same name; NO_MATCH and codes
        // without a case, such as SUGGESTED_CHANNEL, throw.
        switch (uriCode) {
            case CLIPS_TO_UPLOAD:
            case CLIPS_TO_UPLOAD_ID:
                tableName = ClipsToUploadTable.TABLE_NAME;
                break;

            case SUGGESTED_CLIP:
                tableName = SuggestedClipTable.TABLE_NAME;
                break;

            case TIMELINE_FEED_CLIP:
            case TIMELINE_FEED_CLIP_ID:
                tableName = HomeTimelineItemTable.TABLE_NAME;
                break;

            case MY_TAGS:
            case MY_TAGS_ID:
                tableName = MyTagsTable.TABLE_NAME;
                break;

            case NEWS_EVENTS:
            case NEWS_EVENTS_ID:
                tableName = NewsItemTable.TABLE_NAME;
                break;

            default:
                throw new IllegalArgumentException("Unsupported Uri Code");
        }

        return tableName;
    }

    /**
     * Only called from query, when the caller passes a null or empty sortOrder.
     */
    private String getDefaultSortOrderByUriCode(int uriCode) {
        String sortOrder;

        switch (uriCode) {
            case CLIPS_TO_UPLOAD:
            case CLIPS_TO_UPLOAD_ID:
                sortOrder = BaseColumns._ID + " ASC" ;
                break;

            case SUGGESTED_CLIP:
                sortOrder = SuggestedClipTable.DEFAULT_SORT_ORDER;
                break;

            case TIMELINE_FEED_CLIP:
            case TIMELINE_FEED_CLIP_ID:
                sortOrder = HomeTimelineItemTable.DEFAULT_SORT_ORDER;
                break;

            case MY_TAGS:
            case MY_TAGS_ID:
                sortOrder = MyTagsTable.DEFAULT_SORT_ORDER;
                break;

            case NEWS_EVENTS:
            case NEWS_EVENTS_ID:
                sortOrder = NewsItemTable.DEFAULT_SORT_ORDER;
                break;

            default:
                throw new IllegalArgumentException("Unsupported Uri Code");
        }

        return sortOrder;
    }

    // Return true if a given UriMatcher code is representative of an item in a table
    // Return false if it represents a list of items in a table
    private boolean isUriCodeAnItem(int uriCode) {
        boolean isUriId;

        // Codes not listed, including NO_MATCH, throw; bulkInsert calls this first, so unknown
        // URIs are rejected there before any table lookup.
        switch(uriCode) {
            case CLIPS_TO_UPLOAD:
            case SUGGESTED_CLIP:
            case SUGGESTED_CHANNEL:
            case TIMELINE_FEED_CLIP:
            case MY_TAGS:
            case NEWS_EVENTS:
                isUriId = false;
                break;

            case CLIPS_TO_UPLOAD_ID:
            case TIMELINE_FEED_CLIP_ID:
            case MY_TAGS_ID:
            case NEWS_EVENTS_ID:
                isUriId = true;
                break;

            default:
                throw new IllegalArgumentException("Unsupported Uri Code");
        }

        return isUriId;
    }
}
