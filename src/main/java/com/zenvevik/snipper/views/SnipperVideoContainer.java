package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.squareup.picasso.Picasso;

/**
 * Shows a clip: plays it in place where the device can, otherwise shows its still and hands the
 * video to the device's own player on a tap. A tap on a playing clip pauses it, a tap on a paused
 * or finished clip plays it.
 */
public class SnipperVideoContainer extends FrameLayout {
    private static final String TAG = SnipperVideoContainer.class.getSimpleName();

    private final SnipperVideoView mVideoView;
    private final ImageView mStill;
    private final ImageView mPlayButton;
    private final ProgressBar mProgress;
    private Uri mVideoUri;
    private boolean mShowsStill;

    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mProgress.setVisibility(GONE);
        }
    };

    private final SnipperVideoView.OnPlayStateChangedListener mOnPlayStateChangedListener = new SnipperVideoView.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChanged(boolean playing) {
            mPlayButton.setVisibility(playing ? GONE : VISIBLE);
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mVideoUri == null) {
                return;
            }
            if (mShowsStill) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(mVideoUri, "video/*");
                getContext().startActivity(intent);
            } else if (mVideoView.isPlaying()) {
                mVideoView.pause();
            } else {
                mVideoView.play();
            }
        }
    };

    public SnipperVideoContainer(Context context) {
        this(context, null);
    }

    public SnipperVideoContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnipperVideoContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.snipper_video_container_compound, this);
        mVideoView = (SnipperVideoView) findViewById(R.id.snipper_video_view);
        mStill = (ImageView) findViewById(R.id.video_still);
        mPlayButton = (ImageView) findViewById(R.id.video_play_button);
        mProgress = (ProgressBar) findViewById(R.id.video_progress);

        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnPlayStateChangedListener(mOnPlayStateChangedListener);
        setOnClickListener(mOnClickListener);
    }

    /**
     * Video views misbehave inside scrolling lists before Ice Cream Sandwich; there the still is
     * shown instead.
     */
    public static boolean canDevicePlayVideo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Plays the video at the given uri in place; it starts as soon as it is prepared.
     */
    public void setUri(Uri videoUri) {
        if (DBGConfig.allowLogs) Log.d(TAG, "playing " + videoUri);
        mVideoUri = videoUri;
        mShowsStill = false;
        mStill.setVisibility(GONE);
        mVideoView.setVisibility(VISIBLE);
        mProgress.setVisibility(VISIBLE);
        mVideoView.setVideoURI(videoUri);
        mVideoView.play();
    }

    /**
     * Shows the still at stillUri; a tap plays videoUri in the device's player.
     */
    public void setStill(Uri stillUri, Uri videoUri) {
        showStill(videoUri);
        Picasso.with(getContext())
                .load(stillUri)
                .placeholder(R.drawable.no_still)
                .error(R.drawable.no_still)
                .into(mStill);
    }

    /**
     * Shows the given still; a tap plays videoUri in the device's player.
     */
    public void setStill(Bitmap still, Uri videoUri) {
        showStill(videoUri);
        mStill.setImageBitmap(still);
    }

    public void pause() {
        if (!mShowsStill) {
            mVideoView.pause();
        }
    }

    public SnipperVideoView zenveVikVideoView() {
        return mVideoView;
    }

    private void showStill(Uri videoUri) {
        mVideoUri = videoUri;
        mShowsStill = true;
        mVideoView.setVisibility(GONE);
        mProgress.setVisibility(GONE);
        mStill.setVisibility(VISIBLE);
        mPlayButton.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // without a fixed height (e.g. in a list header) the clip gets a square frame
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
