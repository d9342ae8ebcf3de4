/*
 * Caches home timeline events in a content-provider table. On the write side, an API TimelineEvent
 * and an optional owner User become a TimelineEventDao, which is then flattened to ContentValues
 * with the posted date turned to text by DateFormatter. The read side reverses this in
 * getFromCursor, using column indexes resolved once into TimelineItemColumns. storeTimelineItems
 * sends a whole list in one bulk insert on a URI carrying replace=true. pruneTimelineItems deletes
 * cached rows whose _id is not among the ids of a given list. clipExistsInTimeline finds a row by
 * clip id and returns its item Uri.
 */
package com.zenvevik.snipper.providers.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.providers.HomeTimelineItemTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeTimelineItemProviderHelper {

    /**
     * owner may be null, as storeTimelineItem passes it. How the DAO fills its user fields from
     * these arguments is decided in TimelineEventDao.
     */
    private static ContentValues getContentValuesFromTimelineItem(TimelineEvent tItem, User owner) {
        TimelineEventDao dao = new TimelineEventDao(tItem, owner);
        return getContentValuesFromTimelineItem(dao);
    }

    /**
     * The columns written here are the same set that TimelineItemColumns resolves and
     * getFromCursor reads. Adding or renaming a column means changing all three together.
     */
    private static ContentValues getContentValuesFromTimelineItem(TimelineEventDao dao) {
        ContentValues values = new ContentValues();

        values.put(HomeTimelineItemTable.mId.mColName, dao.mId);
        values.put(HomeTimelineItemTable.mPosterId.mColName, dao.mUserId);
        values.put(HomeTimelineItemTable.mPosterThumbUrl.mColName, dao.mUserProfilePicUrl);
        values.put(HomeTimelineItemTable.mPosterName.mColName, dao.mUserDisplayName);

        values.put(HomeTimelineItemTable.mClipId.mColName, dao.mClipId);
        values.put(HomeTimelineItemTable.mTitle.mColName, dao.mClipTitle);
        // The date is stored as formatted text and turned back into a date by DateFormatter.parse
        // in getFromCursor, so the two must use the same format.
        values.put(HomeTimelineItemTable.mDatePosted.mColName, DateFormatter.formatAsTimestamp(dao.mClipDatePosted));
        values.put(HomeTimelineItemTable.mDuration.mColName, dao.mClipDuration);

        values.put(HomeTimelineItemTable.mStillUrl.mColName, dao.mClipStillUrl);
        values.put(HomeTimelineItemTable.mVideoUrl.mColName, dao.mClipVideoUrl);
        values.put(HomeTimelineItemTable.mThumbUrl.mColName, dao.mClipThumbUrl);

        values.put(HomeTimelineItemTable.mNrLikes.mColName, dao.mClipNrOfLikes);
        values.put(HomeTimelineItemTable.mNrComments.mColName, dao.mClipNrOfComments);
        // The boolean flag is stored here and read back in getFromCursor as an int compared with
        // zero.
        values.put(HomeTimelineItemTable.mIsLiking.mColName, dao.mClipIsLiking);

        values.put(HomeTimelineItemTable.mRepostedClipId.mColName, dao.mClipRepostFromClipId);
        return values;
    }

    /**
     * Inserts a single event at the bare CONTENT_URI, without the replace parameter and with no
     * owner User.
     */
    public static Uri storeTimelineItem(ContentResolver cr, TimelineEvent tItem) {
        ContentValues values = getContentValuesFromTimelineItem(tItem, null);
        return cr.insert(HomeTimelineItemTable.CONTENT_URI, values);
    }

    /**
     * Builds every ContentValues first and then makes one bulkInsert call, so the provider
     * receives the whole list at once. defaultUser is handed to every DAO.
     */
    public static void storeTimelineItems(ContentResolver cr, List<TimelineEvent> timelineItems, User defaultUser) {
        final ArrayList<ContentValues> cvArray = new ArrayList<>();
        for (TimelineEvent item : timelineItems) {
            ContentValues values = getContentValuesFromTimelineItem(item, defaultUser);
            cvArray.add(values);
        }

        // Only this path adds replace=true to the insert URI. storeTimelineItem inserts at the
        // plain CONTENT_URI.
        Uri uri = HomeTimelineItemTable.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("replace", "true")
                .build();

        // An empty list still reaches bulkInsert, as a zero-length array.
        ContentValues[] valuesToInsert = cvArray.toArray(new ContentValues[cvArray.size()]);
        cr.bulkInsert(uri, valuesToInsert);
    }


    /**
     * Holds column positions resolved once per cursor, so that getFromCursor can read each row by
     * index without name lookups. getColumnIndexOrThrow throws IllegalArgumentException if any of
     * these fifteen columns is missing, so the cursor's projection must include them all.
     */
    public static class TimelineItemColumns {
        public final int mIdIdx;
        public final int mTitleIdx;
        public final int mPosterNameIdx;
        public final int mPosterIdIdx;
        public final int mDatePostedIdx;
        public final int mDurationIdx;
        public final int mVideoUrlIdx;
        public final int mThumbUrlIdx;
        public final int mStillUrlIdx;
        public final int mUserStillUrlIdx;
        public final int mClipIdIdx;
        public final int mRepostClipIdIdx;
        public final int mNrOfLikesIdx;
        public final int mNrOfCommentsIdx;
        public final int mIsLikingIdx;

        public TimelineItemColumns(Cursor c) {
            mIdIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mId.mColName);
            mTitleIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mTitle.mColName);
            mPosterNameIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mPosterName.mColName);
            mPosterIdIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mPosterId.mColName);
            mDatePostedIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mDatePosted.mColName);
            mDurationIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mDuration.mColName);
            mVideoUrlIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mVideoUrl.mColName);
            mThumbUrlIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mThumbUrl.mColName);
            mStillUrlIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mStillUrl.mColName);
            // mUserStillUrlIdx points at the poster thumbnail column, which getFromCursor reads
            // into mUserProfilePicUrl.
            mUserStillUrlIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mPosterThumbUrl.mColName);
            mClipIdIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mClipId.mColName);
            mRepostClipIdIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mRepostedClipId.mColName);
            mNrOfLikesIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mNrLikes.mColName);
            mNrOfCommentsIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mNrComments.mColName);
            mIsLikingIdx = c.getColumnIndexOrThrow(HomeTimelineItemTable.mIsLiking.mColName);
        }
    }

    /**
     * Reads only the row the cursor is currently on, so the caller moves the cursor. columns must
     * have been built from this cursor, or from one with the same projection, or the indexes point
     * at the wrong fields.
     */
    public static TimelineEventDao getFromCursor(TimelineItemColumns columns, Cursor c) {
        TimelineEventDao dao = new TimelineEventDao();
        dao.mId = c.getString(columns.mIdIdx);
        dao.mUserId = c.getString(columns.mPosterIdIdx);
        dao.mUserProfilePicUrl =c.getString(columns.mUserStillUrlIdx);
        dao.mUserDisplayName = c.getString(columns.mPosterNameIdx);

        dao.mClipId = c.getString(columns.mClipIdIdx);
        dao.mClipTitle = c.getString(columns.mTitleIdx);
        // Reverses the formatAsTimestamp text written in getContentValuesFromTimelineItem.
        dao.mClipDatePosted = DateFormatter.parse(c.getString(columns.mDatePostedIdx));
        dao.mClipDuration = c.getString(columns.mDurationIdx);
        dao.mClipStillUrl = c.getString(columns.mStillUrlIdx);
        dao.mClipVideoUrl = c.getString(columns.mVideoUrlIdx);
        dao.mClipThumbUrl = c.getString(columns.mThumbUrlIdx);
        dao.mClipNrOfLikes = c.getInt(columns.mNrOfLikesIdx);
        dao.mClipNrOfComments = c.getInt(columns.mNrOfCommentsIdx);
        // Any positive stored value means liking. Zero means not liking.
        dao.mClipIsLiking = c.getInt(columns.mIsLikingIdx) > 0;
        dao.mClipRepostFromClipId = c.getString(columns.mRepostClipIdIdx);
        return dao;
    }

    /**
     * Matches on the clip id column, not _id, with the id bound as a selection argument. For the
     * first match it returns CONTENT_URI with that row's _id appended; for example, _id 42 gives
     * CONTENT_URI/42. It returns null when there is no match.
     */
    public static Uri clipExistsInTimeline(ContentResolver cr, String id) {
        String[] projection = {"_id"};
        String where = HomeTimelineItemTable.mClipId.mColName + "=?";
        String[] whereArgs = {id};
        Cursor c = cr.query(HomeTimelineItemTable.CONTENT_URI, projection, where, whereArgs, null);
        Uri item = null;
        if(c.moveToNext()) {
            item = Uri.withAppendedPath(HomeTimelineItemTable.CONTENT_URI, c.getString(0));
        }
        c.close();
        return item;
    }

    /**
     * Reads every cached _id and collects the mId of each received event into a set. It then
     * deletes each cached row whose _id is absent, one delete call per row. An empty tlItems list
     * therefore deletes every cached row.
     */
    public static void pruneTimelineItems(ContentResolver cr, ArrayList<TimelineEvent> tlItems) {
        String[] projection = {"_id"};
        Cursor cursor = cr.query(HomeTimelineItemTable.CONTENT_URI, projection, null, null, null);
        Set<String> receivedIdSet = new HashSet<>();

        for (TimelineEvent item : tlItems) {
            receivedIdSet.add(item.mId);
        }

        while(cursor.moveToNext()) {
            String id = cursor.getString(0);
            if(!receivedIdSet.contains(id)) {
                deleteTimelineItem(cr, id);
            }
        }

        cursor.close();
    }

    /**
     * Deletes by _id, passing id as a bound selection argument.
     */
    public static void deleteTimelineItem(ContentResolver cr, String id) {
        cr.delete(HomeTimelineItemTable.CONTENT_URI, "_id=?", new String[]{id});
    }
}
