/*
 * Converts news items to and from rows of the news item content-provider table through a
 * ContentResolver. Writes wrap each API item in a NewsItemDao, flatten it into ContentValues, and
 * send it to the table URI with a replace=true query parameter. Reads build a NewsItemColumns once
 * per cursor and then map each row with getFromCursor. pruneNewsItems deletes stored rows whose id
 * is missing from a received batch. getUnreadItemCount counts the rows whose read flag is stored
 * as 0.
 */
package com.zenvevik.snipper.providers.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenvevik.snipper.models.NewsItemDao;
import com.zenvevik.snipper.models.api.NewsItem;
import com.zenvevik.snipper.providers.NewsItemTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewsItemProviderHelper {

    private NewsItemProviderHelper() {
        // not used
    }

    /**
     * Public entry point: wraps the API item in a NewsItemDao and delegates to the private
     * overload, so callers never build the DAO themselves.
     */
    public static ContentValues getContentValuesFromNewsItem(NewsItem newsItem) {
        return getContentValuesFromNewsItem(new NewsItemDao(newsItem));
    }

    /**
     * The timestamp is stored as epoch milliseconds from Date.getTime and the read flag as 1 or 0.
     * The event type is stored as text that getFromCursor reads back with valueOf, so it must be a
     * constant's name. A null mTimestamp or mEventType throws NullPointerException here.
     */
    private static ContentValues getContentValuesFromNewsItem(NewsItemDao newsItem) {
        ContentValues values = new ContentValues();
        values.put(NewsItemTable.mId.mColName, newsItem.mId);
        values.put(NewsItemTable.mTimestamp.mColName, newsItem.mTimestamp.getTime());
        values.put(NewsItemTable.mEventType.mColName, newsItem.mEventType.toString());
        values.put(NewsItemTable.mIsRead.mColName, newsItem.mIsRead ? 1 : 0);
        values.put(NewsItemTable.mActorId.mColName, newsItem.mActorId);
        values.put(NewsItemTable.mActorDisplayName.mColName, newsItem.mActorDisplayName);
        values.put(NewsItemTable.mActorSnippername.mColName, newsItem.mActorSnippername);
        values.put(NewsItemTable.mActorProfilePicUrl.mColName, newsItem.mActorProfilePicUrl);
        values.put(NewsItemTable.mClipId.mColName, newsItem.mClipId);
        values.put(NewsItemTable.mClipStillUrl.mColName, newsItem.mClipStillUrl);
        values.put(NewsItemTable.mClipTitle.mColName, newsItem.mClipTitle);
        return values;
    }

    public static Uri storeNewsItem(ContentResolver cr, NewsItem newsItem) {
        ContentValues values = getContentValuesFromNewsItem(newsItem);
        // Returns whatever URI the provider's insert returns for the new or replaced row.
        return cr.insert(NewsItemTable.CONTENT_URI.buildUpon().appendQueryParameter("replace", "true").build(), values);
    }

    /**
     * Converts every item first, then sends one bulkInsert to the same replace=true URI. Returns
     * the row count reported by the provider. An empty list sends an empty array.
     */
    public static int storeNewsItems(ContentResolver cr, List<NewsItem> newsItems) {
        ArrayList<ContentValues> cvArray = new ArrayList<>();

        for(NewsItem newsItem : newsItems) {
            ContentValues values = getContentValuesFromNewsItem(newsItem);
            cvArray.add(values);
        }

        Uri uri = NewsItemTable.CONTENT_URI.buildUpon().appendQueryParameter("replace", "true").build();
        ContentValues[] valuesToInsert = cvArray.toArray(new ContentValues[cvArray.size()]);
        return cr.bulkInsert(uri, valuesToInsert);
    }

    /**
     * The cursor must already be on a row, and columns must come from the same cursor. valueOf
     * throws IllegalArgumentException if the stored event type matches no constant.
     */
    public static NewsItemDao getFromCursor(NewsItemColumns columns, Cursor c) {
        NewsItemDao newsItem = new NewsItemDao();

        newsItem.mId = c.getString(columns.mIdIdx);
        newsItem.mEventType = NewsItemDao.NewsEventTypeDao.valueOf(c.getString(columns.mEventTypeIdx));
        // Any positive stored value counts as read: 1 gives true and 0 gives false.
        newsItem.mIsRead = c.getInt(columns.mIsReadIdx) > 0;
        newsItem.mTimestamp = new Date(c.getLong(columns.mTimestampIdx));

        newsItem.mActorId = c.getString(columns.mActorIdIdx);
        newsItem.mActorProfilePicUrl = c.getString(columns.mActorProfilePicUrlIdx);
        newsItem.mActorDisplayName = c.getString(columns.mActorDisplayNameIdx);
        newsItem.mActorSnippername = c.getString(columns.mActorSnippernameIdx);

        newsItem.mClipId = c.getString(columns.mClipIdIdx);
        newsItem.mClipStillUrl = c.getString(columns.mClipStillUrlIdx);
        newsItem.mClipTitle = c.getString(columns.mClipTitleIdx);

        return newsItem;
    }

    /**
     * Caches column positions so each row read skips name lookups. getColumnIndexOrThrow throws
     * IllegalArgumentException if the cursor's projection lacks any of the eleven columns, so
     * queries feeding getFromCursor must select them all.
     */
    public static class NewsItemColumns {
        public final int mIdIdx;
        public final int mEventTypeIdx;
        public final int mIsReadIdx;
        public final int mTimestampIdx;

        public final int mActorIdIdx;
        public final int mActorProfilePicUrlIdx;
        public final int mActorDisplayNameIdx;
        public final int mActorSnippernameIdx;

        public final int mClipIdIdx;
        public final int mClipStillUrlIdx;
        public final int mClipTitleIdx;

        public NewsItemColumns(Cursor c) {
            mIdIdx = c.getColumnIndexOrThrow(NewsItemTable.mId.mColName);
            mEventTypeIdx = c.getColumnIndexOrThrow(NewsItemTable.mEventType.mColName);
            mIsReadIdx = c.getColumnIndexOrThrow(NewsItemTable.mIsRead.mColName);
            mTimestampIdx = c.getColumnIndexOrThrow(NewsItemTable.mTimestamp.mColName);
            mActorIdIdx = c.getColumnIndexOrThrow(NewsItemTable.mActorId.mColName);
            mActorProfilePicUrlIdx = c.getColumnIndexOrThrow(NewsItemTable.mActorProfilePicUrl.mColName);
            mActorDisplayNameIdx = c.getColumnIndexOrThrow(NewsItemTable.mActorDisplayName.mColName);
            mActorSnippernameIdx = c.getColumnIndexOrThrow(NewsItemTable.mActorSnippername.mColName);
            mClipIdIdx = c.getColumnIndexOrThrow(NewsItemTable.mClipId.mColName);
            mClipStillUrlIdx = c.getColumnIndexOrThrow(NewsItemTable.mClipStillUrl.mColName);
            mClipTitleIdx = c.getColumnIndexOrThrow(NewsItemTable.mClipTitle.mColName);
        }
    }

    /**
     * Reads only the "_id" of every stored row and issues one delete per row whose id is not in
     * the received list. For example, stored a, b, c with received b, c, d deletes only a; d is
     * not inserted here. An empty list deletes every row.
     */
    public static void pruneNewsItems(ContentResolver cr, ArrayList<NewsItem> receivedItems) {
        String[] projection = { "_id" };
        Cursor cursor = cr.query(NewsItemTable.CONTENT_URI, projection, null, null, null);

        // The HashSet gives a constant-time membership check for each cursor row instead of
        // scanning the list.
        Set<String> receivedIdSet = new HashSet<>();
        for (NewsItem item : receivedItems) {
            receivedIdSet.add(item.mId);
        }

        while(cursor.moveToNext()) {
            String id = cursor.getString(0);
            if (!receivedIdSet.contains(id)) {
                deleteNewsItem(cr, id);
            }
        }

        cursor.close();
    }

    public static void deleteNewsItem(ContentResolver cr, String id) {
        // The id is passed as a bound argument rather than concatenated into the selection.
        String selection = "_id=?";
        String[] selectionArgs = { id };
        cr.delete(NewsItemTable.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Filters on the read column equal to "0", matching the 0 written for unread items. A COUNT
     * without grouping yields one row, so moveToFirst lands on it; three unread rows return 3.
     */
    public static int getUnreadItemCount(ContentResolver cr) {
        String[] projection = { "COUNT(1)" };
        String selection = NewsItemTable.mIsRead.mColName + "=?";
        String[] selectionArgs = { "0" };

        Cursor cursor = cr.query(NewsItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

}
