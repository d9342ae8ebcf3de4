/*
 * Exercises SnipperDataProvider through a ContentResolver under Robolectric. The tests cover clip
 * uploads written, read back and updated with ClipsToUploadProviderHelper; bulk inserts of news
 * rows with and without the replace query parameter; deletion by item URI; and item URIs combined
 * with a selection of their own. setUp registers a new provider before each test so the resolver
 * kept in mCr reaches it for the table URIs.
 */
package com.zenvevik.snipper.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.providers.helpers.ClipsToUploadProviderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SnipperDataProviderTest {

    private ContentResolver mCr;

    @Before
    public void setUp() {
        // Registers the provider under AUTHORITY; the resolver fetched next must be able to route
        // the table CONTENT_URIs to it.
        Robolectric.buildContentProvider(SnipperDataProvider.class).create(SnipperDataProvider.AUTHORITY);
        mCr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Fills only title, fixed coordinates (as strings) and file path; the remaining fields keep
     * their defaults, which the first test reads back as 0 percent uploaded and no share
     * container.
     */
    private static ClipUpload newUpload(String title, String path) {
        ClipUpload upload = new ClipUpload();
        upload.mClipInfo = new Clip();
        upload.mClipInfo.mTitle = title;
        upload.mClipInfo.mLatitude = "59.33";
        upload.mClipInfo.mLongitude = "18.06";
        upload.mFile = new File(path);
        return upload;
    }

    /**
     * Timestamp and event type are fixed; only the id, the column the duplicate checks hit, and
     * the read flag vary between rows.
     */
    private ContentValues newsRow(String id, int isRead) {
        ContentValues values = new ContentValues();
        values.put(NewsItemTable.mId.mColName, id);
        values.put(NewsItemTable.mTimestamp.mColName, 1000L);
        values.put(NewsItemTable.mEventType.mColName, "USER_LIKED_YOUR_CLIP");
        values.put(NewsItemTable.mIsRead.mColName, isRead);
        return values;
    }

    @Test
    public void insertedUploadIsReadBackAndUpdatedThroughItsUri() {
        Uri item = ClipsToUploadProviderHelper.insertClipUpload(mCr, newUpload("First clip", "/sdcard/clip1.mp4"));
        assertNotNull(item);

        ClipUpload stored = ClipsToUploadProviderHelper.getClipUploadEntry(mCr, item);
        assertEquals("First clip", stored.mClipInfo.mTitle);
        assertEquals("59.33", stored.mClipInfo.mLatitude);
        assertEquals("18.06", stored.mClipInfo.mLongitude);
        // Compared through getAbsolutePath so the check holds however the path was stored.
        assertEquals(new File("/sdcard/clip1.mp4").getAbsolutePath(), stored.mFile.getAbsolutePath());
        assertEquals(0, stored.mPercentageUploaded);
        assertNull(stored.mShareContainer);

        // A freshly inserted upload counts as pending and idle until its status is changed.
        assertTrue(ClipsToUploadProviderHelper.areTherePendingUploads(mCr));
        assertFalse(ClipsToUploadProviderHelper.isClipUploading(mCr, item));
        assertNotNull(ClipsToUploadProviderHelper.getIdleClipUploadEntry(mCr, item));

        // Setting the uploading flag must touch exactly one row; afterwards the same entry reports
        // uploading and is no longer returned as idle.
        assertEquals(1, ClipsToUploadProviderHelper.updateClipUploadStatus(mCr, item, true));
        assertTrue(ClipsToUploadProviderHelper.isClipUploading(mCr, item));
        assertNull(ClipsToUploadProviderHelper.getIdleClipUploadEntry(mCr, item));
    }

    @Test
    public void bulkInsertWithReplaceOverwritesRowWithSameId() {
        mCr.bulkInsert(NewsItemTable.CONTENT_URI, new ContentValues[] { newsRow("n1", 0) });

        // without "replace" a second row with the same id is refused
        try {
            mCr.bulkInsert(NewsItemTable.CONTENT_URI, new ContentValues[] { newsRow("n1", 1) });
            fail("duplicate id inserted without replace");
        } catch (SQLiteConstraintException expected) {
            // expected
        }

        // With replace=true both rows are accepted: n1 is overwritten (is_read goes from 0 to 1)
        // and n2 is new, so the count is 2.
        Uri replaceUri = NewsItemTable.CONTENT_URI.buildUpon().appendQueryParameter("replace", "true").build();
        int inserted = mCr.bulkInsert(replaceUri, new ContentValues[] { newsRow("n1", 1), newsRow("n2", 0) });
        assertEquals(2, inserted);

        // Sorted by id ascending so n1 comes first.
        Cursor c = mCr.query(NewsItemTable.CONTENT_URI,
                new String[] { NewsItemTable.mId.mColName, NewsItemTable.mIsRead.mColName },
                null, null, NewsItemTable.mId.mColName + " ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("n1", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.moveToNext();
        assertEquals("n2", c.getString(0));
        c.close();

        // Appending an id to the table URI selects just that row.
        Cursor single = mCr.query(Uri.withAppendedPath(NewsItemTable.CONTENT_URI, "n1"), null, null, null, null);
        assertEquals(1, single.getCount());
        single.close();
    }

    @Test
    public void deleteByItemUriRemovesOnlyThatRow() {
        Uri first = ClipsToUploadProviderHelper.insertClipUpload(mCr, newUpload("First clip", "/sdcard/clip1.mp4"));
        Uri second = ClipsToUploadProviderHelper.insertClipUpload(mCr, newUpload("Second clip", "/sdcard/clip2.mp4"));

        // Deleting by the first item URI removes one row. The survivor's _id equals the second
        // URI's last path segment, which shows that item URIs end in the row's _id.
        assertEquals(1, mCr.delete(first, null, null));

        Cursor c = mCr.query(ClipsToUploadTable.CONTENT_URI, new String[] { "_id", "title" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(second.getLastPathSegment(), c.getString(0));
        assertEquals("Second clip", c.getString(1));
        c.close();

        // Reading back a deleted entry gives null rather than throwing.
        assertNull(ClipsToUploadProviderHelper.getClipUploadEntry(mCr, first));
    }

    @Test
    public void itemUriWithASelectionOfItsOwnBindsEachArgumentToItsPlaceholder() {
        mCr.bulkInsert(NewsItemTable.CONTENT_URI, new ContentValues[] { newsRow("n1", 0), newsRow("n2", 0) });
        Uri item = Uri.withAppendedPath(NewsItemTable.CONTENT_URI, "n1");
        String isRead = NewsItemTable.mIsRead.mColName + "=?";

        // The provider must combine the item's id with the caller's "is_read=?" so that "0" binds
        // to is_read; only n1 matches, giving 1.
        Cursor c = mCr.query(item, null, isRead, new String[] { "0" }, null);
        assertEquals(1, c.getCount());
        c.close();

        ContentValues read = new ContentValues();
        read.put(NewsItemTable.mIsRead.mColName, 1);
        // The update marks n1 read, so the delete that follows matches the same row with "1"
        // instead of "0"; the final query leaves only n2.
        assertEquals(1, mCr.update(item, read, isRead, new String[] { "0" }));
        assertEquals(1, mCr.delete(item, isRead, new String[] { "1" }));

        c = mCr.query(NewsItemTable.CONTENT_URI, new String[] { NewsItemTable.mId.mColName }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("n2", c.getString(0));
        c.close();
    }
}
