/*
 * Builds a title-less list dialog of actions for one clip. It works from a Clip passed in, or from
 * a clip id whose details are fetched first. onCreate reads the logged-in user, and constructView
 * then sets up the list and either fills it at once or starts a fetch whose listener fills it
 * later. addListItems compares the clip owner with that user to choose between repost, report and
 * hide, or delete. Delete and hide run tasks that report to one shared outcome listener, and
 * dismiss asks any stored delete, hide or fetch task to cancel.
 */
package com.zenvevik.snipper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevik.snipper.adapters.ClipOptionsAdapter;
import com.zenvevik.snipper.asynctasks.DeleteClipFromTimelineTask;
import com.zenvevik.snipper.asynctasks.DeleteClipTask;
import com.zenvevik.snipper.asynctasks.FetchClipDetailsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.PostClipTask;
import com.zenvevik.snipper.consts.AnalyticEvent;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.User;

/**
 *
 * Options for a clip: repost and sharing, plus deleting the clip if it belongs
 * to the user, or reporting and hiding it otherwise
 *
 */
public class ClipOptionsDialog extends Dialog {

    /**
     * Holds the option items in the order addListItems adds them, so a tapped list position maps
     * straight to its item.
     */
    private ClipOptionsAdapter mAdapter;
    private Clip mClip;
    private String mClipId; // for the case that the clip object is missing, and we need to retrieve it from the server
    /**
     * Kept in a field so a repeated confirm can cancel the running request before starting a new
     * one, and so dismiss can cancel it.
     */
    private DeleteClipTask mDeleteClipTask;
    private DeleteClipFromTimelineTask mDeleteClipFromTimelineTask;
    /**
     * Set in onCreate before constructView runs, because addListItems may run straight away and
     * compares this user's mId with the clip owner's.
     */
    private User mUserMe;

    /**
     * Only created when the dialog was built from an id; its getClip result is read only after an
     * OK outcome.
     */
    private FetchClipDetailsTask mFetchClipDetailsTask;
    /**
     * Stays visible while the clip is being fetched and is hidden as the first step of
     * addListItems.
     */
    private View mProgress;

    /**
     * Without a clip no option can be built, so a failed fetch shows a toast and closes the dialog
     * instead of leaving an empty list.
     */
    private final HttpOutcomeListener mClipFetchListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {

            if (result == HttpResult.OK)
            {
                mClip = mFetchClipDetailsTask.getClip();

                addListItems();
            }
            else
            {
                Toast.makeText(getContext(), R.string.clip_not_available,
                        Toast.LENGTH_LONG).show();
                ClipOptionsDialog.this.dismiss();
            }
        }
    };

    /**
     * Shared by delete and hide. On success it closes the dialog and broadcasts a clip-changed
     * intent carrying the clip id, so other screens holding that clip can react.
     */
    private final HttpOutcomeListener mClipOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {

            if (result == HttpResult.OK)
            {
                Toast.makeText(getContext(), R.string.general__done,
                        Toast.LENGTH_SHORT).show();
                dismiss();

                Intent broadcast = BroadcastIntents.createClipChangedIntent(mClip.mId);
                getContext().sendBroadcast(broadcast);
            }
            else
            {
                // On failure the dialog stays open and the message is the oops text followed by
                // the result's name, so the user can retry.
                Toast.makeText(getContext(), getContext().getString(R.string.general__oops)+" "+result.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Each item carries its own click listener, so this only looks up the item at the tapped
     * position and forwards the click.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ClipOptionsAdapter.ClipOptionItem item = mAdapter.getItem(position);

            item.mOnClickListener.onClick(view);
        }
    };

    /**
     * Reposting records an analytics event for both outcomes. On failure the result text is shown
     * and sent as the event label, and the dialog is left open.
     */
    private final HttpOutcomeListener mRepostOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {

            if (result == HttpResult.OK)
            {
                Toast.makeText(getContext(), R.string.general__done,
                        Toast.LENGTH_LONG).show();

                AnalyticEvent.sendEvent(getContext(), AnalyticEvent.Category.APP_EVENT,
                        AnalyticEvent.Action.CLIP_UPLOAD_SUCCESSFUL, null);

                dismiss();
            }
            else
            {
                Toast.makeText(getContext(), result.toString(),
                        Toast.LENGTH_LONG).show();
                AnalyticEvent.sendEvent(getContext(), AnalyticEvent.Category.APP_EVENT,
                        AnalyticEvent.Action.CLIP_UPLOAD_FAILED, result.toString());
            }
        }
    };

    /**
     * Use this when the clip is already loaded; mClipId stays null, so no fetch happens.
     */
    public ClipOptionsDialog(Context context, Clip clip) {
        super(context);

        mClip = clip;
    }

    /**
     * Use this when only the id is known; constructView fetches the clip before any option is
     * shown.
     */
    public ClipOptionsDialog(Context context, String clipId) {
        super(context);

        mClipId = clipId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Requested before constructView calls setContentView, since a window feature has to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mUserMe = SnipperApp.getUserContentController().getLoggedInUser();

        constructView();
    }

    private void constructView() {
        setContentView(R.layout.clip_options_layout);

        mProgress = findViewById(R.id.progress);

        ListView list = (ListView)findViewById(R.id.list);
        mAdapter = new ClipOptionsAdapter(getContext());

        list.setAdapter(mAdapter);
        list.setOnItemClickListener(mOnItemClickListener);

        // A given clip wins over an id. With neither, the dialog shows an error toast and closes
        // itself right after creation.
        if (mClip != null) {
            addListItems();
        } else if (mClipId != null) {
            // fetch clip and render again

            mFetchClipDetailsTask = new FetchClipDetailsTask(mClipId, mClipFetchListener);
            mFetchClipDetailsTask.execute();
        } else {
            Toast.makeText(getContext(), R.string.general_error,
                    Toast.LENGTH_LONG).show();
            dismiss();
        }

    }

    /**
     * Closing the dialog by any path also cancels whichever task fields are set, including the
     * detail fetch started in constructView.
     */
    public void dismiss() {
        super.dismiss();

        if (mDeleteClipTask != null) {
            mDeleteClipTask.cancel(true);
        }
        if (mDeleteClipFromTimelineTask != null) {
            mDeleteClipFromTimelineTask.cancel(true);
        }
        if (mFetchClipDetailsTask != null) {
            mFetchClipDetailsTask.cancel(true);
        }
    }

    private void addListItems() {
        mProgress.setVisibility(View.GONE);

        // Repost is offered only for clips owned by someone else.
        if (!mClip.mUser.mId.equals(mUserMe.mId))
        {
            mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.repost_icon, "repost", new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The upload carries no media of its own, only a new Clip whose repost source
                    // is the current clip.
                    ClipUpload clipUpload = new ClipUpload();
                    clipUpload.mClipInfo = new Clip();
                    clipUpload.mClipInfo.mRepostFromClip = mClip;

                    PostClipTask task = new PostClipTask(clipUpload, mRepostOutcomeListener);
                    task.execute();
                }
            }));
        }

        // Both share options are added for every clip and pass the whole clip to
        // ShareClipActivity; only the intent action differs.
        mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.twitter_icon, getContext().getString(R.string.watch_clip__share_twitter), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ShareClipActivity.class);
                intent.putExtra(ShareClipActivity.EXTRA_KEY_CLIP, mClip);
                intent.setAction(ShareClipActivity.ACTION_SHARE_ON_TWITTER);
                getContext().startActivity(intent);
            }
        }));
        mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.share_by_email_icon, getContext().getString(R.string.watch_clip__share_email), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ShareClipActivity.class);
                intent.putExtra(ShareClipActivity.EXTRA_KEY_CLIP, mClip);
                intent.setAction(ShareClipActivity.ACTION_SHARE_BY_EMAIL);
                getContext().startActivity(intent);
            }
        }));

        // Example: if the clip owner's id equals the logged-in user's id, the list is Twitter,
        // email, delete (3 items). Otherwise it is repost, Twitter, email, report, hide (5 items).
        if (mClip.mUser.mId.equals(mUserMe.mId)) {
            mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.ic_action_remove_light, getContext().getString(R.string.watch_clip__delete_clip), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    deleteClip();
                }
            }));
        } else {

            mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.ic_action_bad_light, getContext().getString(R.string.watch_clip__report_title), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    reportClip();
                }
            }));

            mAdapter.add(new ClipOptionsAdapter.ClipOptionItem(R.drawable.ic_action_remove_light, getContext().getString(R.string.clip_options_hide), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    hideClip();
                }
            }));
        }
    }

    /**
     * Deleting asks for confirmation first. Only the positive button starts a request, and its
     * result goes to mClipOutcomeListener.
     */
    private void deleteClip() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // if already running, let's replace that task by the new one
                        if (mDeleteClipTask != null) {
                            mDeleteClipTask.cancel(true);
                        }

                        // The clip id is read when the user confirms, not when the alert is built.
                        mDeleteClipTask = new DeleteClipTask(mClip.mId, mClipOutcomeListener);
                        mDeleteClipTask.execute();

                        break;

                    // Declining starts nothing; the alert closes and the options dialog stays
                    // open.
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.watch_clip__delete_clip_confirm).setTitle(R.string.watch_clip__delete_clip)
                .setPositiveButton(R.string.general__yes, dialogClickListener)
                .setNegativeButton(R.string.general__no, dialogClickListener)
                .show();
    }

    /**
     * Hiding runs without confirmation and removes the clip from the logged-in user's timeline, so
     * it needs both the user id and the clip id.
     */
    private void hideClip() {

        // if already running, let's replace that task by the new one
        if (mDeleteClipFromTimelineTask != null) {
            mDeleteClipFromTimelineTask.cancel(true);
        }

        mDeleteClipFromTimelineTask = new DeleteClipFromTimelineTask(mUserMe.mId, mClip.mId, mClipOutcomeListener);
        mDeleteClipFromTimelineTask.execute();
    }

    /**
     * Reporting opens an email app instead of calling the server. The support address, subject and
     * body come from string resources, and the body starts with a separator line followed by the
     * report text formatted with the clip id.
     */
    private void reportClip() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { getContext().getString(R.string.general__support)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.watch_clip__report_title));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "\n---\n"+getContext().getString(R.string.watch_clip__report_content, mClip.mId));

        getContext().startActivity(emailIntent);
    }
}
