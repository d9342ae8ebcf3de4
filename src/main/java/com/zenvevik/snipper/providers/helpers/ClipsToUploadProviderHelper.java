/*
 * Stores and reads rows of a pending clip-upload table through a ContentResolver. insertClipUpload
 * flattens a ClipUpload into ContentValues: the clip's title and location, the file's absolute
 * path, and optional share text and credentials. Each new row starts at zero progress, with
 * automatic upload on and no upload in progress. The read methods rebuild a ClipUpload from a row
 * through getEntryFromCursor. Separate update calls on the row's Uri change progress, the
 * in-progress flag and the automatic-upload flag. isClipUploading and getIdleClipUploadEntry read
 * the in-progress flag back, so a row marked in progress is skipped by the idle lookup.
 */
package com.zenvevik.snipper.providers.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.SocialShareContainer;
import com.zenvevik.snipper.providers.ClipsToUploadTable;

import java.io.File;

public class ClipsToUploadProviderHelper {
    /**
     * uploadEntry.mClipInfo and uploadEntry.mFile are dereferenced without checks, so both must be
     * non-null. mShareContainer may be null. Returns the Uri that the resolver's insert reports
     * for the new row.
     */
    public static Uri insertClipUpload(ContentResolver cr, ClipUpload uploadEntry) {
        ContentValues values = new ContentValues();

        Clip clipInfo = uploadEntry.mClipInfo;
        File file = uploadEntry.mFile;
        SocialShareContainer shareContainer = uploadEntry.mShareContainer;

        values.put(ClipsToUploadTable.mTitle.mColName, clipInfo.mTitle);
        values.put(ClipsToUploadTable.mFile.mColName, file.getAbsolutePath());
        values.put(ClipsToUploadTable.mLatitude.mColName, clipInfo.mLatitude);
        values.put(ClipsToUploadTable.mLongitude.mColName, clipInfo.mLongitude);

        // With no share container, neither post flag nor any share column is put into the values.
        if(shareContainer != null) {
            // Posting is enabled only when both the token and the text are present. Otherwise only
            // the false flag is written, and the token and text columns are left out of the
            // values.
            if(shareContainer.mFacebookKey != null && shareContainer.mFacebookText != null) {
                values.put(ClipsToUploadTable.mPostToFacebook.mColName, true);
                values.put(ClipsToUploadTable.mFacebookText.mColName, shareContainer.mFacebookText);
                values.put(ClipsToUploadTable.mFacebookToken.mColName, shareContainer.mFacebookKey);
            } else {
                values.put(ClipsToUploadTable.mPostToFacebook.mColName, false);
            }

            // All three values are required. For example, a key and a secret with a null text
            // still give post_to_twitter false, and none of the three is stored.
            if(shareContainer.mTwitterKey != null && shareContainer.mTwitterSecret != null&& shareContainer.mTwitterText != null) {
                values.put(ClipsToUploadTable.mPostToTwitter.mColName, true);
                values.put(ClipsToUploadTable.mTwitterOAuthToken.mColName, shareContainer.mTwitterKey);
                values.put(ClipsToUploadTable.mTwitterOAuthSecret.mColName, shareContainer.mTwitterSecret);
                values.put(ClipsToUploadTable.mTwitterText.mColName, shareContainer.mTwitterText);
            } else {
                values.put(ClipsToUploadTable.mPostToTwitter.mColName, false);
            }
        }

        // These starting values make a fresh row match the "upload_in_progress = 0" selection that
        // getIdleClipUploadEntry uses.
        values.put(ClipsToUploadTable.mPercentageUploaded.mColName, 0);
        values.put(ClipsToUploadTable.mAutomaticUpload.mColName, true);
        values.put(ClipsToUploadTable.mUploadInProgress.mColName, false);
        return cr.insert(ClipsToUploadTable.CONTENT_URI, values);
    }

    /**
     * Returns the first row addressed by clipUri, or null when the query yields no rows. The
     * cursor is closed before returning.
     */
    public static ClipUpload getClipUploadEntry(ContentResolver cr, Uri clipUri) {
        Cursor c = cr.query(clipUri, null, null, null, null);
        ClipUpload entry = null;
        if(c.moveToNext()) {
            entry = getEntryFromCursor(c);
        }
        c.close();
        return entry;
    }

    /**
     * Same as getClipUploadEntry but with an extra selection. Once updateClipUploadStatus(cr, uri,
     * true) has run, this returns null for that row until the flag is set back to false.
     */
    public static ClipUpload getIdleClipUploadEntry(ContentResolver cr, Uri clipUri) {
        Cursor c = cr.query(clipUri, null, "upload_in_progress = 0", null, null);
        ClipUpload entry = null;
        if(c.moveToNext()) {
            entry = getEntryFromCursor(c);
        }
        c.close();
        return entry;
    }

    /**
     * Columns are looked up by literal names here instead of through ClipsToUploadTable, so these
     * strings must agree with the column names insertClipUpload writes.
     */
    private static ClipUpload getEntryFromCursor(Cursor c) {
        ClipUpload entry = new ClipUpload();
        entry.mFile = new File(c.getString(c.getColumnIndex("file")));
        entry.mClipInfo = new Clip();
        entry.mClipInfo.mTitle = c.getString(c.getColumnIndex("title"));
        entry.mClipInfo.mLatitude = c.getString(c.getColumnIndex("latitude"));
        entry.mClipInfo.mLongitude = c.getString(c.getColumnIndex("longitude"));

        // A share container is built when either post flag is positive. All five share fields are
        // then copied, whichever network was enabled. When both flags are zero, mShareContainer
        // stays null.
        if(c.getInt(c.getColumnIndex("post_to_twitter")) > 0
                || c.getInt(c.getColumnIndex("post_to_facebook")) > 0) {
            entry.mShareContainer = new SocialShareContainer();
            entry.mShareContainer.mTwitterKey = c.getString(c.getColumnIndex("twitter_oauth_token"));
            entry.mShareContainer.mTwitterSecret = c.getString(c.getColumnIndex("twitter_oauth_secret"));
            entry.mShareContainer.mTwitterText = c.getString(c.getColumnIndex("twitter_text"));
            entry.mShareContainer.mFacebookKey = c.getString(c.getColumnIndex("facebook_token"));
            entry.mShareContainer.mFacebookText = c.getString(c.getColumnIndex("facebook_text"));

        }
        // The progress, which updateClipUploadProgress stores from a long, is read back through
        // getInt.
        entry.mPercentageUploaded = c.getInt(c.getColumnIndex("percentage_uploaded"));

        return entry;

    }

    /**
     * Updates whatever clipUri addresses, with no extra selection, and returns the row count the
     * resolver reports.
     */
    public static int updateClipUploadProgress(ContentResolver cr, Uri clipUri, long percentageComplete) {
        ContentValues values = new ContentValues();
        values.put("percentage_uploaded", percentageComplete);
        return cr.update(clipUri, values, null, null);
    }

    /**
     * The boolean is read back as an int greater than zero by isClipUploading, and matched against
     * 0 by getIdleClipUploadEntry.
     */
    public static int updateClipUploadStatus(ContentResolver cr, Uri clipUri, boolean uploadInProgress) {
        ContentValues values = new ContentValues();
        values.put("upload_in_progress", uploadInProgress);
        return cr.update(clipUri, values, null, null);
    }

    /**
     * Returns false when the cursor is null, has no rows, or holds 0 in the flag. Only the first
     * row is examined.
     */
    public static boolean isClipUploading(ContentResolver cr, Uri clipUri) {
        Cursor c = cr.query(clipUri, new String[]{"upload_in_progress"}, null, null, null);
        boolean isUploading = false;
        if(c!=null) {
            if(c.moveToFirst()) {
                if(c.getInt(c.getColumnIndex("upload_in_progress")) > 0) {
                    isUploading = true;
                } else {
                    isUploading = false;
                }
            }
            c.close();
        }
        return isUploading;
    }

    /**
     * Sets the automatic_upload flag that insertClipUpload initialises to true. Nothing in this
     * class reads it back.
     */
    public static int updateClipAutomaticUpload(ContentResolver cr, Uri clipUri, boolean autoUpload) {
        ContentValues values = new ContentValues();
        values.put("automatic_upload", autoUpload);
        return cr.update(clipUri, values, null, null);
    }

    /**
     * Any row counts as pending, whatever its progress or flags. Only _id is projected because
     * only existence is checked.
     */
    public static boolean areTherePendingUploads(ContentResolver cr) {
        Cursor c = cr.query(ClipsToUploadTable.CONTENT_URI, new String[]{"_id"}, null, null, null);
        boolean result = false;
        if(c!=null && c.moveToFirst()) {
            result = true;
        }
        if(c != null) {
            c.close();
        }
        return result;
    }

}
