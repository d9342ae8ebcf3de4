package com.zenvevik.snipper.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.zenvevik.snipper.helpers.DBGConfig;

/**
 * VideoView that keeps hold of the clip's uri and of its prepared MediaPlayer, so the position can
 * be handed over to the full screen player and back, and that reports when it starts or stops
 * playing.
 */
public class SnipperVideoView extends VideoView {
    private static final String TAG = SnipperVideoView.class.getSimpleName();

    public interface OnPlayStateChangedListener {
        void onPlayStateChanged(boolean playing);
    }

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private OnPlayStateChangedListener mOnPlayStateChangedListener;

    /**
     * Called when the clip played to its end; may also be called by hand to put the view in its
     * stopped state.
     */
    public final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (DBGConfig.allowLogs) Log.d(TAG, "playback completed");
            if (mOnPlayStateChangedListener != null) {
                mOnPlayStateChangedListener.onPlayStateChanged(false);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (DBGConfig.allowLogs) Log.d(TAG, "prepared " + mUri);
            mMediaPlayer = mp;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // the VideoView releases its player together with the surface
            mMediaPlayer = null;
        }
    };

    public SnipperVideoView(Context context) {
        this(context, null);
    }

    public SnipperVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnipperVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnPreparedListener(mPreparedListener);
        super.setOnCompletionListener(mCompletionListener);
        getHolder().addCallback(mSurfaceCallback);
    }

    @Override
    public void setVideoURI(Uri uri) {
        mUri = uri;
        mMediaPlayer = null;
        super.setVideoURI(uri);
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * @return the prepared player, or null while no clip is prepared
     */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        mOnPlayStateChangedListener = listener;
    }

    public void play() {
        start();
    }

    @Override
    public void start() {
        super.start();
        if (mOnPlayStateChangedListener != null) {
            mOnPlayStateChangedListener.onPlayStateChanged(true);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mOnPlayStateChangedListener != null) {
            mOnPlayStateChangedListener.onPlayStateChanged(false);
        }
    }
}
