/*
 * Uploads queued clips during a sync run. onPerformSync checks the user's network preference, then
 * checkClipsToUpload queries the clips-to-upload table for rows flagged for automatic upload and
 * not already uploading, and uploadClip handles each one in turn on the sync thread. Each upload
 * flags its row as in progress, posts the clip while an UploadProgressNotifier writes percent
 * progress into the row and a status bar notification, then clears the flag. Successful rows are
 * deleted; failed rows stay for the next sync.
 */
package com.zenvevik.snipper.adapters;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.OutboxActivity;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.PostClipTask;
import com.zenvevik.snipper.consts.AnalyticEvent;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.providers.ClipsToUploadTable;
import com.zenvevik.snipper.providers.helpers.ClipsToUploadProviderHelper;

import java.util.Random;

/**
 * Provides sync adapter for sending video for upload.
 */
public class ClipSyncAdapter extends AbstractThreadedSyncAdapter {

    public ClipSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {

        // Only check for clips to upload if user wants to upload with network
        // possible to download / upload video.
        if (SnipperApp.getUserContentController().canUseNetworkForVideoOps()) {
            checkClipsToUpload();
        }
    }

    private void checkClipsToUpload() {
        final String[] select = {
            "_id"
        };
        // Only _id is read; the filter skips rows already flagged as uploading, so clips taken by
        // another sync run are left alone.
        Cursor c = getContext().getContentResolver().query(ClipsToUploadTable.CONTENT_URI, select,
                "automatic_upload=1 AND upload_in_progress=0", null, null);
        // Uploads run one after another while this cursor stays open, so a long queue keeps it
        // open for all of them.
        while (c.moveToNext()) {
            long id = c.getLong(0);
            Uri item = ContentUris.withAppendedId(ClipsToUploadTable.CONTENT_ID_URI_BASE, id);
            uploadClip(item);
        }
        c.close();
    }

    private void uploadClip(Uri clipUri) {
        // First mark this clip as being currently uploaded so if other sync occurs we know we
        // should not re-upload.
        ContentResolver cr = getContext().getContentResolver();
        // The flag is set before the entry is read so that a concurrent sync's query already skips
        // this row.
        ClipsToUploadProviderHelper.updateClipUploadStatus(cr, clipUri, true);

        // Retrieve the full data from the database. Metadata is part of this.
        ClipUpload uploadEntry = ClipsToUploadProviderHelper.getClipUploadEntry(cr, clipUri);

        if (uploadEntry != null) {
            // Do the actual upload.
            UploadProgressNotifier notifier = new UploadProgressNotifier(getContext(), clipUri, uploadEntry);

            // Blocks until the post finishes; the notifier receives onTransfer calls while it
            // runs.
            HttpResult result = PostClipTask.postClip(uploadEntry, notifier);

            // Done uploading, mark in database.
            ClipsToUploadProviderHelper.updateClipUploadStatus(cr, clipUri, false);

            if (result == HttpResult.OK) {
                notifier.notifySuccess();
                AnalyticEvent.sendEvent(getContext(), AnalyticEvent.Category.APP_EVENT, AnalyticEvent.Action.CLIP_UPLOAD_SUCCESSFUL, null);
            } else {
                notifier.notifyFailure();
                AnalyticEvent.sendEvent(getContext(), AnalyticEvent.Category.APP_EVENT, AnalyticEvent.Action.CLIP_UPLOAD_FAILED, null);
            }

            // Remove from db once uploaded; a failed clip waits for the next sync
            if (result == HttpResult.OK) {
                cr.delete(clipUri, null, null);
            }
        }
    }

    /**
     * Reports upload progress for one clip into its table row and, if bar notifications are
     * allowed when it is created, into its own notification.
     */
    private static class UploadProgressNotifier implements HttpEntityFactory.ProgressListener {

        private static final String TAG = UploadProgressNotifier.class.getSimpleName();

        /**
         * Shared by all notifiers to pick a notification id per upload, so separate uploads show
         * separate notifications unless two random ids coincide.
         */
        private static Random mRandom = new Random();

        private final Context mContext;
        private final Uri mUploadEntryUri;

        // Upload
        private final int mUploadNotificationId = mRandom.nextInt();
        /**
         * Stay null when bar notifications were off at construction; every later notification call
         * checks mNotBuilder first.
         */
        private NotificationCompat.Builder mNotBuilder = null;
        private NotificationManager mNotManager = null;
        /**
         * Last percent written; only a higher value is written again.
         */
        private int mCurrentProgressIncrement = 0;

        public UploadProgressNotifier(Context context, Uri uploadEntryUri, ClipUpload uploadEntry) {
            mContext = context;
            mUploadEntryUri = uploadEntryUri;

            if (SnipperApp.getUserContentController().canFireBarNotifications()) {
                // Create notification for upload progress
                mNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotBuilder = new NotificationCompat.Builder(mContext);

                Intent intent = new Intent(mContext, OutboxActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with no flags, so every upload notification's tap opens
                // OutboxActivity through the same pending intent, clearing activities above it.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                String title = mContext.getString(R.string.video_upload);
                String text = TextUtils.isEmpty(uploadEntry.mClipInfo.mTitle) ? "" : uploadEntry.mClipInfo.mTitle;

                mNotBuilder.setSmallIcon(R.drawable.icon_notification).setContentTitle(title).setContentText(text)
                        .setContentIntent(pIntent).setAutoCancel(true).setProgress(100, 0, false);
                mNotManager.notify(mUploadNotificationId, mNotBuilder.build());
            }
        }

        @Override
        public void onTransfer(long count, long maxLength) {
            // Percent of bytes sent, computed in long before the cast and truncated: 512 of 2048
            // gives 25, 2047 of 2048 gives 99, so 100 appears only when count reaches maxLength.
            final int progessIncrement = (int) (100 * count / maxLength);
            // Writes at most once per percent step, so the row and the notification see about 100
            // updates per upload however many chunks are sent.
            if (progessIncrement > mCurrentProgressIncrement) {

                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "onTransfer, count: " + count + ", maxLength: " + maxLength + ", increment: " + progessIncrement);
                }
                mCurrentProgressIncrement = progessIncrement;

                ClipsToUploadProviderHelper.updateClipUploadProgress(mContext.getContentResolver(), mUploadEntryUri,
                        mCurrentProgressIncrement);

                // The preference is read again on each update, so turning notifications off
                // mid-upload stops further updates.
                if (SnipperApp.getUserContentController().canFireBarNotifications() && mNotBuilder != null) {
                    mNotBuilder.setProgress(100, progessIncrement, false);
                    mNotManager.notify(mUploadNotificationId, mNotBuilder.build());
                }
            }
        }

        public void notifyFailure() {
            if (SnipperApp.getUserContentController().canFireBarNotifications() && mNotBuilder != null) {
                String title = mContext.getString(R.string.video_upload_failed);
                String text = mContext.getString(R.string.video_upload_failed_try_again);
                // The failure notification keeps the bar where it stopped and plays the default
                // sound.
                mNotBuilder.setContentTitle(title).setContentText(text).setDefaults(Notification.DEFAULT_SOUND);
                mNotManager.notify(mUploadNotificationId, mNotBuilder.build());
            }
        }

        public void notifySuccess() {
            if (SnipperApp.getUserContentController().canFireBarNotifications() && mNotBuilder != null) {
                String title = mContext.getString(R.string.video_upload_successfull);
                // Progress 0 of 0 removes the bar from the success notification.
                mNotBuilder.setContentTitle(title).setProgress(0, 0, false).setDefaults(Notification.DEFAULT_SOUND);
                mNotManager.notify(mUploadNotificationId, mNotBuilder.build());
            }
        }
    }
}
