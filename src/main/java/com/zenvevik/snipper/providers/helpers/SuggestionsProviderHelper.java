/*
 * Caches suggested clips in the suggested-clip content-provider table and reads them back as
 * timeline events. storeSuggestedClips replaces the table's contents: it deletes every row, then
 * bulk-inserts one row per clip, flattening the clip and its poster into columns. Reads build a
 * SuggestedClipColumns once per cursor and map each row to a TimelineEventDao.
 * getSuggestedClipTimeline drives that loop and closes the cursor. The posted date is written with
 * DateFormatter.formatAsTimestamp and read with DateFormatter.parse, so the two must stay
 * compatible.
 */
package com.zenvevik.snipper.providers.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.models.api.SuggestedClip;
import com.zenvevik.snipper.providers.SuggestedClipTable;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsProviderHelper {

    static final String TAG = SuggestionsProviderHelper.class.getSimpleName();

    private SuggestionsProviderHelper() {
        // not used
    }

    public static void storeSuggestedClips(ContentResolver cr, List<SuggestedClip> suggestedClips) {
        // Deleting first keeps clips absent from the new list from lingering. Delete and insert
        // are separate calls, so a query between them can see an empty table. An empty list leaves
        // the table empty.
        cr.delete(SuggestedClipTable.CONTENT_URI, null, null);
        ArrayList<ContentValues> cvArray = new ArrayList<>();

        for (SuggestedClip suggestedClip : suggestedClips) {
            ContentValues values = getContentValuesFromSuggestedClip(suggestedClip);
            cvArray.add(values);
        }

        // Skips the provider call when there is nothing to insert.
        if(cvArray.size() > 0) {
            ContentValues[] valuesToInsert = cvArray.toArray(new ContentValues[cvArray.size()]);
            cr.bulkInsert(SuggestedClipTable.CONTENT_URI, valuesToInsert);
        }
    }

    /**
     * Flattens the clip and its nested user into one row. suggestedClip.mClip and mClip.mUser must
     * be non-null, otherwise NullPointerException. The poster thumbnail column takes the user's
     * profile picture URL.
     */
    private static ContentValues getContentValuesFromSuggestedClip(SuggestedClip suggestedClip) {
        ContentValues values = new ContentValues();

        values.put(SuggestedClipTable.mClipId.mColName, suggestedClip.mClip.mId);

        // The weight is stored, but getTimelineEventFromCursor never reads it back.
        values.put(SuggestedClipTable.mWeight.mColName, suggestedClip.mWeight);

        values.put(SuggestedClipTable.mTitle.mColName, suggestedClip.mClip.mTitle);
        values.put(SuggestedClipTable.mDatePosted.mColName, DateFormatter.formatAsTimestamp(suggestedClip.mClip.mDatePosted));
        values.put(SuggestedClipTable.mDuration.mColName, suggestedClip.mClip.mDuration);
        values.put(SuggestedClipTable.mStillUrl.mColName, suggestedClip.mClip.mStillUrl);
        values.put(SuggestedClipTable.mVideoUrl.mColName, suggestedClip.mClip.mVideoUrl);
        values.put(SuggestedClipTable.mThumbUrl.mColName, suggestedClip.mClip.mThumbUrl);
        values.put(SuggestedClipTable.mNrLikes.mColName, suggestedClip.mClip.mNrOfLikes);
        values.put(SuggestedClipTable.mNrComments.mColName, suggestedClip.mClip.mNrOfComments);
        // Read back in getTimelineEventFromCursor as getInt(...) > 0.
        values.put(SuggestedClipTable.mIsLiking.mColName, suggestedClip.mClip.mIsLiking);

        values.put(SuggestedClipTable.mPosterId.mColName, suggestedClip.mClip.mUser.mId);
        values.put(SuggestedClipTable.mPosterThumbUrl.mColName, suggestedClip.mClip.mUser.mProfilePicUrl);
        values.put(SuggestedClipTable.mPosterName.mColName, suggestedClip.mClip.mUser.mDisplayName);

        return values;
    }

    /**
     * Holds column positions for a cursor. getColumnIndexOrThrow throws IllegalArgumentException
     * if any of the fourteen columns, weight included, is missing from the projection.
     */
    public static class SuggestedClipColumns {
        public final int mClipIdIdx;

        public final int mWeightIdx;

        public final int mTitleIdx;
        public final int mPosterNameIdx;
        public final int mPosterIdIdx;
        public final int mDatePostedIdx;
        public final int mDurationIdx;
        public final int mVideoUrlIdx;
        public final int mThumbUrlIdx;
        public final int mStillUrlIdx;
        /**
         * Maps to the poster thumbnail column, which holds the poster's profile picture URL.
         */
        public final int mUserStillUrlIdx;
        public final int mNrOfLikesIdx;
        public final int mNrOfCommentsIdx;
        public final int mIsLikingIdx;

        public SuggestedClipColumns(Cursor c) {
            mClipIdIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mClipId.mColName);

            mWeightIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mWeight.mColName);

            mTitleIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mTitle.mColName);
            mPosterNameIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mPosterName.mColName);
            mPosterIdIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mPosterId.mColName);
            mDatePostedIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mDatePosted.mColName);
            mDurationIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mDuration.mColName);
            mVideoUrlIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mVideoUrl.mColName);
            mThumbUrlIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mThumbUrl.mColName);
            mStillUrlIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mStillUrl.mColName);
            mUserStillUrlIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mPosterThumbUrl.mColName);
            mNrOfLikesIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mNrLikes.mColName);
            mNrOfCommentsIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mNrComments.mColName);
            mIsLikingIdx = c.getColumnIndexOrThrow(SuggestedClipTable.mIsLiking.mColName);
        }
    }

    /**
     * Maps the cursor's current row; the cursor must already be positioned and match the columns
     * object. Duration is read as a string whatever type it was stored with. Any positive liking
     * value becomes true.
     */
    public static TimelineEventDao getTimelineEventFromCursor(SuggestedClipColumns columns, Cursor c) {
        TimelineEventDao timelineEvent = new TimelineEventDao();

        timelineEvent.mClipId = c.getString(columns.mClipIdIdx);
        timelineEvent.mUserId = c.getString(columns.mPosterIdIdx);

        timelineEvent.mUserProfilePicUrl = c.getString(columns.mUserStillUrlIdx);
        timelineEvent.mUserDisplayName = c.getString(columns.mPosterNameIdx);

        timelineEvent.mClipTitle = c.getString(columns.mTitleIdx);
        // Turns the timestamp text written by formatAsTimestamp back into a date.
        timelineEvent.mClipDatePosted = DateFormatter.parse(c.getString(columns.mDatePostedIdx));
        timelineEvent.mClipDuration = c.getString(columns.mDurationIdx);
        timelineEvent.mClipStillUrl = c.getString(columns.mStillUrlIdx);
        timelineEvent.mClipVideoUrl = c.getString(columns.mVideoUrlIdx);
        timelineEvent.mClipThumbUrl = c.getString(columns.mThumbUrlIdx);
        timelineEvent.mClipNrOfLikes = c.getInt(columns.mNrOfLikesIdx);
        timelineEvent.mClipNrOfComments = c.getInt(columns.mNrOfCommentsIdx);
        timelineEvent.mClipIsLiking = c.getInt(columns.mIsLikingIdx) > 0;

        return timelineEvent;
    }

    /**
     * Returns an empty list for a null cursor. A fresh cursor starts before the first row, so the
     * moveToNext loop visits every row in query order. The method closes the cursor, so callers
     * must not use it afterwards.
     */
    public static List<TimelineEventDao> getSuggestedClipTimeline(Cursor c) {
        List<TimelineEventDao> list = new ArrayList<>();

        if (c != null) {
            // Column indexes are resolved once here and reused for every row of the loop.
            SuggestedClipColumns columns = new SuggestedClipColumns(c);

            while (c.moveToNext()) {
                TimelineEventDao clip = getTimelineEventFromCursor(columns, c);
                list.add(clip);
            }
            c.close();
        }

        return list;
    }

}
