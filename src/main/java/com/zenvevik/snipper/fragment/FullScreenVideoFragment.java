/*
 * Plays a clip full screen on top of an inline SnipperVideoView, starting from the position handed
 * over by the inline player. While this fragment lives, the inline view is hidden and the caller's
 * orientation listener is disabled. onDestroy gives the current position back to the inline view,
 * shows it and the action bar again, and locks portrait. Completion pops the back stack, which
 * removes the fragment. The host activity must be a ClipDetailsActivity, since onDestroy casts to
 * it.
 */
package com.zenvevik.snipper.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.views.SnipperVideoContainer;
import com.zenvevik.snipper.views.SnipperVideoView;

@SuppressLint("ValidFragment")
public class FullScreenVideoFragment extends Fragment {

    private VideoView mVideoView;

    private SnipperVideoView mSnipperVideoView;
    private int millisPosition;
    private SnipperVideoContainer mSnipperVideoContainer;
    private ProgressBar mProgress;
    private OrientationEventListener mOrientationEventListener;

    private Uri mVideoUri;

    int previousVideoWidth;
    int previousVideoHeight;

    /**
     * Used when the system recreates the fragment; every field then stays null, and onCreate
     * leaves full screen.
     */
    public FullScreenVideoFragment() {
        super();
    }

    /**
     * The video fields are only set here and are not saved to a bundle, so they are lost if the
     * system recreates the fragment.
     */
    public FullScreenVideoFragment(Uri fullScreenVideoUri, int millisecondsPosition,
            OrientationEventListener orientationEventListener, SnipperVideoView snipperVideoView) {
        this.mOrientationEventListener = orientationEventListener;
        this.millisPosition = millisecondsPosition;
        this.mVideoUri = fullScreenVideoUri;
        this.mSnipperVideoView = snipperVideoView;
    }

    MediaPlayer.OnCompletionListener mOnCompletitionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only pops while the fragment is added and shown, so a completion after it has gone
            // does nothing.
            if (isVisible()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The progress bar is shown in onStart and hidden here once the media is ready to
            // play.
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mSnipperVideoView != null) {
            mSnipperVideoView.setVisibility(View.INVISIBLE);
        } else {
            // made again by the system without the inline player to return to: leave full screen
            getFragmentManager().popBackStack();
        }

        if (mOrientationEventListener != null) {
            // Disabled here while rotation is left to the system.
            mOrientationEventListener.disable();

        }

        // Let the screen rotate freely
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_screen_video_layout, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mVideoUri != null) {

            // Views are found through the activity, so this needs the layout from onCreateView
            // already attached, which holds by onStart.
            mVideoView = (VideoView) getActivity().findViewById(R.id.fullscreen_video_view);
            mProgress = (ProgressBar) getActivity().findViewById(R.id.fullscreen_progress);
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }
            MediaController controller = new MediaController(getActivity());
            controller.setAnchorView(mVideoView);
            mVideoView.setMediaController(controller);

            mVideoView.setVideoURI(mVideoUri);
            // Seeking before start resumes playback at the inline player's position.
            mVideoView.seekTo(millisPosition);
            mVideoView.setOnCompletionListener(this.mOnCompletitionListener);
            mVideoView.setOnPreparedListener(this.mOnPreparedListener);
            mVideoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // show action bar
        if ((this.getActivity() != null) && (((ClipDetailsActivity) getActivity()).getSupportActionBar() != null)) {
            ((ClipDetailsActivity) this.getActivity()).getSupportActionBar().show();
        }
        // Portrait is locked again for the inline player, undoing the unspecified orientation set
        // in onCreate.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // seekto
        if (mSnipperVideoView != null) {
            // The inline player resumes where full-screen playback stopped, for example at 12000
            // ms if the user left twelve seconds in.
            mSnipperVideoView.seekTo(mVideoView.getCurrentPosition());
            mSnipperVideoView.setVisibility(View.VISIBLE);
        }
        if (mSnipperVideoView != null) {
            ((ClipDetailsActivity) getActivity()).onBackFromFullScreen();
        }

    }

}
