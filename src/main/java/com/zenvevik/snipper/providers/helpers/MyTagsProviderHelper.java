/*
 * Keeps the user's tags in a content-provider table. storeTag adds one tag. storeTags replaces the
 * whole table by deleting every row and then bulk inserting the new list. getMyTags and
 * getMyTagsFromCursor turn each row back into a Tag. removeTag and updateTagFeedId work on rows by
 * tag id, and isTagPresent matches by exact tag text. Both insert paths stamp each row with
 * System.currentTimeMillis as its inserted date.
 */
package com.zenvevik.snipper.providers.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.providers.MyTagsTable;

import java.util.ArrayList;
import java.util.List;

public class MyTagsProviderHelper {
    private static final String TAG = MyTagsProviderHelper.class.getSimpleName();

    /**
     * Logs the tag only when DBGConfig.allowLogs is set. The inserted date is the current time in
     * milliseconds.
     */
    public static Uri storeTag(ContentResolver cr, Tag tag) {
        if(DBGConfig.allowLogs) Log.d(TAG, "storing my tag: " + tag.mTagText + ", feedId: " + tag.mId);
        ContentValues values = new ContentValues();
        values.put(MyTagsTable.mDateInserted.mColName, System.currentTimeMillis());
        values.put(MyTagsTable.mTag.mColName, tag.mTagText);
        values.put(MyTagsTable.mId.mColName, tag.mId);
        values.put(MyTagsTable.mFeedId.mColName, tag.mFeedId);

        return cr.insert(MyTagsTable.CONTENT_URI, values);
    }

    /**
     * The cursor is closed inside getMyTagsFromCursor.
     */
    public static List<Tag> getMyTags(ContentResolver cr) {
        Cursor c = cr.query(MyTagsTable.CONTENT_URI, null, null, null, null);
        return getMyTagsFromCursor(cr, c);
    }

    /**
     * A null cursor gives an empty list. Otherwise every row is read in order and the cursor is
     * closed, so the caller must not use it afterwards.
     */
    public static List<Tag> getMyTagsFromCursor(ContentResolver cr, Cursor c) {
        ArrayList<Tag> myTags = new ArrayList<>();
        if(c!=null) {
            Tag myTag;
            while(c.moveToNext()) {
                myTag = new Tag();
                myTag.mTagText = c.getString(c.getColumnIndexOrThrow(MyTagsTable.mTag.mColName));
                myTag.mId = c.getString(c.getColumnIndexOrThrow(MyTagsTable.mId.mColName));
                // The millisecond value stored by the insert paths comes back as its decimal text,
                // because it is read with getString.
                myTag.mDateInserted = c.getString(c.getColumnIndexOrThrow(MyTagsTable.mDateInserted.mColName));
                myTag.mFeedId = c.getString(c.getColumnIndexOrThrow(MyTagsTable.mFeedId.mColName));
                myTags.add(myTag);
            }
            c.close();
        }
        return myTags;
    }

    /**
     * Deletes first and inserts after, so a null or empty list leaves the table empty. Each tag
     * gets its own currentTimeMillis reading, so rows in one call can differ slightly.
     */
    public static void storeTags(ContentResolver cr, List<Tag> myTags) {
        cr.delete(MyTagsTable.CONTENT_URI, null, null);
        if(myTags != null && !myTags.isEmpty()) {
            final ArrayList<ContentValues> tagsArray = new ArrayList<>();
            ContentValues values;
            for (Tag tag : myTags) {
                values = new ContentValues();
                values.put(MyTagsTable.mDateInserted.mColName, System.currentTimeMillis());
                values.put(MyTagsTable.mTag.mColName, tag.mTagText);
                values.put(MyTagsTable.mId.mColName, tag.mId);
                values.put(MyTagsTable.mFeedId.mColName, tag.mFeedId);
                tagsArray.add(values);
            }


            ContentValues[] valuesToInsert = tagsArray.toArray(new ContentValues[tagsArray.size()]);
            cr.bulkInsert(MyTagsTable.CONTENT_URI, valuesToInsert);
        }
    }

    public static void removeTag(ContentResolver cr, String tagId) {
        // String.valueOf turns a null tagId into the text "null", which is then used as the match
        // value.
        cr.delete(MyTagsTable.CONTENT_URI, MyTagsTable.mId.mColName + "=?", new String[]{String.valueOf(tagId)});
    }

    public static boolean updateTagFeedId(ContentResolver cr, String tagId, String feedId) {
        ContentValues values = new ContentValues();
        values.put(MyTagsTable.mFeedId.mColName, feedId);
        int affectedRows = cr.update(MyTagsTable.CONTENT_URI, values, MyTagsTable.mId.mColName + "=?", new String[]{String.valueOf(tagId)});
        // Returns true only when exactly one row changed. An unknown id (zero rows) or a
        // duplicated id (several rows) gives false, although the update has still been applied to
        // any matched rows.
        return affectedRows == 1;
    }

    /**
     * Matches the exact tag text as a bound argument. A null cursor or no matching row gives
     * false.
     */
    public static boolean isTagPresent(ContentResolver cr, String tagText) {
        String[] proj = new String[] {MyTagsTable.mTag.mColName};
        String where = MyTagsTable.mTag.mColName + "=?";
        Cursor c = cr.query(MyTagsTable.CONTENT_URI, proj, where, new String[]{String.valueOf(tagText)}, null);
        boolean result = false;
        if(c != null) {
            result = c.moveToFirst();
            c.close();
        }
        return result;
    }
}
