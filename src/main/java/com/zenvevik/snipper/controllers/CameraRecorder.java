/*
 * Records camera video to a file and reports progress to a single listener as RecordingEvent
 * values. The constructor picks a CamcorderProfile and, in standard quality, lowers its codec, bit
 * rates and limits. attachCamera then sets the frame size from the camera's sizes, and
 * startRecording sets up and starts the MediaRecorder. While on air, a Handler loop sends
 * ON_TIMER_UPDATE every TIMER_RESOLUTION ms. stopRecording ends the loop, stops the recorder and
 * adds the finished file to the media store in the background. The mOnAir flag ties these calls
 * together, and it is set only after a start succeeds.
 */
package com.zenvevik.snipper.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.VideoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(VERSION_CODES.GINGERBREAD)
public class CameraRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    /**
     * Milliseconds between timer ticks: 100 ms gives about ten ON_TIMER_UPDATE events per second
     * of recording.
     */
    public static final long TIMER_RESOLUTION = 100;

    private Camera mCamera;
    public boolean mIsHighQuality;

    private static final String TAG = CameraRecorder.class.getSimpleName();
    /**
     * Size limit in bytes, set only in standard quality or after a failed start; reaching it ends
     * up as a COMPLETE event through onInfo.
     */
    private static final long MAX_FILE_SIZE = 12000000;
    private static final int MAX_AUDIO_ENCODING_BITRATE = 128000;
    /**
     * 60000 ms is a one-minute cap, set under the same conditions as MAX_FILE_SIZE, and reaching
     * it also gives COMPLETE.
     */
    public static final int MAX_RECORDING_DURATION_MS = 60000;
    private static final int MAX_VIDEO_ENCODING_BITRATE = 1080000;
    /**
     * Frame-size ceiling by pixel area: 800 x 480 = 384000 passes, while 1280 x 720 = 921600 is
     * skipped in attachCamera.
     */
    private static final int MAX_RESOLUTION = 480000; //800 * 600

    private final Context mContext;
    private MediaRecorder mMediaRecorder;
    /**
     * Replaced at each startRecording, so it names the current or most recent recording; the first
     * instance only serves path queries before any start.
     */
    private VideoInfo mRecordedVideo = new VideoInfo();
    private final OnRecordingEventsListener mRecordingListener;


    private CamcorderProfile mCamcorderProfile;
    private int mCameraId;
    /**
     * True only between a successful start and stopRecording; it gates the timer loop, orientation
     * changes and stopping.
     */
    private boolean mOnAir;
    /**
     * Kept so that resetAfterFailedStart can put the hint back after reset clears it; stays 0 if
     * setTargetOrientation is never called.
     */
    private int mOrientationHint;

    public enum RecordingEvent {
        ON_AIR,
        COMPLETE,
        ERROR,
        ON_TIMER_UPDATE
    }

    public interface OnRecordingEventsListener {
        void onEvent(RecordingEvent event);
    }

    private long mTimeStarted;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds this
     * object, and the timer runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOnAir) {
                mRecordingListener.onEvent(RecordingEvent.ON_TIMER_UPDATE);
                mHandler.postDelayed(mTimerRunnable, TIMER_RESOLUTION);
            }
        }
    };

    public boolean isIsHighQuality() {
        return mIsHighQuality;
    }

    public void setIsHighQuality(boolean isHighQuality) {
        // The profile is rebuilt in the next step, which drops any frame size set by attachCamera,
        // so attachCamera must be called again after a quality change.
        mIsHighQuality = isHighQuality;
        setUpCameraRecorder();
    }

    public boolean isRecording() {
        return mOnAir;
    }

    public CameraRecorder(Context context, int cameraId, OnRecordingEventsListener recordingEventsListener) {
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "constructor");
        }
        mContext = context;

        mRecordingListener = recordingEventsListener;
        // The recorder has to exist before setUpCameraRecorder runs, because that method sets
        // limits on it; a missing profile makes construction throw IllegalArgumentException.
        mMediaRecorder = new MediaRecorder();
        mCameraId = cameraId;
        mIsHighQuality = false;

        setUpCameraRecorder();

        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);
    }

    private void setUpCameraRecorder() {
        // Always a fresh profile from getOptimalProfile, so earlier codec, bit-rate or frame-size
        // edits to mCamcorderProfile are lost.
        mCamcorderProfile = getOptimalProfile(mCameraId);

        if (mCamcorderProfile == null) {
            throw new IllegalArgumentException("No camcorder profile found!");
        }

        if (!mIsHighQuality) {
            // Choose the best encoding for the device depending on the version we're running on
            if (mCamcorderProfile.videoCodec != MediaRecorder.VideoEncoder.H264) {

                // A codec that is already H264 is kept; any other becomes H263 up to Gingerbread
                // and H264 above it.
                if (VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD) {
                    if (DBGConfig.allowLogs) {
                        Log.d(TAG, "setting video encoding to H263");
                    }
                    mCamcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H263;
                } else {
                    if (DBGConfig.allowLogs) {
                        Log.d(TAG, "setting video encoding to H264");
                    }
                    mCamcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
                }
            }

            // reduce the bits-rate to a reasonable number
            if (mCamcorderProfile.audioBitRate > MAX_AUDIO_ENCODING_BITRATE) {
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "limiting audio bit rate to " + MAX_AUDIO_ENCODING_BITRATE);
                }
                mCamcorderProfile.audioBitRate = MAX_AUDIO_ENCODING_BITRATE;
            }

            // For example, a profile bit rate of 12000000 is lowered to 1080000, while 800000
            // stays as it is.
            if (mCamcorderProfile.videoBitRate > MAX_VIDEO_ENCODING_BITRATE) {
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "limiting video bit rate to " + MAX_VIDEO_ENCODING_BITRATE);
                }
                mCamcorderProfile.videoBitRate = MAX_VIDEO_ENCODING_BITRATE;
            }

            // Any RuntimeException from setting the limits is swallowed, so the recorder may run
            // without them.
            try {
                mMediaRecorder.setMaxFileSize(MAX_FILE_SIZE);
                mMediaRecorder.setMaxDuration(MAX_RECORDING_DURATION_MS);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @SuppressLint("InlinedApi")
    private CamcorderProfile getOptimalProfile(int cameraId) {
        List<Integer> qlist = new ArrayList<Integer>();

        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            if (mIsHighQuality) {
                qlist.add(CamcorderProfile.QUALITY_720P);
                qlist.add(CamcorderProfile.QUALITY_HIGH);
            }

            qlist.add(CamcorderProfile.QUALITY_480P);
            if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                qlist.add(CamcorderProfile.QUALITY_QVGA);
            }
            qlist.add(CamcorderProfile.QUALITY_CIF);

        } else {

            if (mIsHighQuality) {
                qlist.add(CamcorderProfile.QUALITY_HIGH);
            }
        }

        qlist.add(CamcorderProfile.QUALITY_LOW);

        CamcorderProfile profile = null;

        for (int q : qlist) {
            profile = CamcorderProfile.get(cameraId, q);
            if (profile != null) {
                break;
            }
        }

        return profile;
    }

    @SuppressLint("NewApi")
    public void setTargetOrientation(int degrees) {
        // Can't set orientation after recording started
        if (!mOnAir) {
            // Stored as well as applied, so the hint survives the reset after a failed start.
            mOrientationHint = degrees;
            mMediaRecorder.setOrientationHint(degrees);
        }
    }

    public void release() {
        if (DBGConfig.allowLogs) {
            Log.v(TAG, "Releasing media recorder");
        }
        // Stopping first finishes the file and queues its media-store insert; afterwards
        // mMediaRecorder is null, so this instance cannot record again.
        stopRecording();
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    public void attachCamera(Camera camera) {
        // Kept for startRecording, which binds this camera to the recorder, so call this before
        // starting.
        mCamera = camera;

        Parameters cameraParams = camera.getParameters();

        List<Size> videoSizes = cameraParams.getSupportedPreviewSizes();

        // From Honeycomb on, the list comes sorted largest-first from
        // setupFromPrefferedPreviewSizeNew, so the first size that fits is the largest one under
        // the cap; before that, the preview order as reported decides.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {

            List<Size> preferredPreviewSizes = setupFromPrefferedPreviewSizeNew(camera);
            if (preferredPreviewSizes != null) {
                videoSizes = preferredPreviewSizes;
            }
        }

        if (videoSizes != null) {
            Size smallestSize;
            boolean success = false;

            // loop over the resolutions until one is found that's small enough.
            for (Size size : videoSizes) {
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "going through videoSizes: " + size.width + " x " + size.height);
                }
                if (size.width * size.height > MAX_RESOLUTION) {
                    // never accept anything larger than MAX_RESOLUTION pixels
                    continue;
                } else {
                    if (DBGConfig.allowLogs) {
                        Log.d(TAG, "choosing resoltion of " + size.width + " x " + size.height);
                    }

                    mCamcorderProfile.videoFrameWidth = size.width;
                    mCamcorderProfile.videoFrameHeight = size.height;
                    success = true;
                    break;
                }
            }

            // if none of the resolutions is small enough, fall back to the last, smallest one in the list
            if (!success) {
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "ah damn. no good resolutions. let's go for the lowest possible above the one we want");
                }
                // In a largest-first list the last entry has the smallest area; in an unsorted
                // preview list it is just the last one reported.
                smallestSize = videoSizes.get(videoSizes.size() - 1);

                mCamcorderProfile.videoFrameWidth = smallestSize.width;
                mCamcorderProfile.videoFrameHeight = smallestSize.height;
            }
        }
    }

    public void detachCamera() {
        // Needed because release sets mMediaRecorder to null, so detaching still works after
        // release.
        if (mMediaRecorder != null) {
            stopRecording();
        }

        mCamera = null;
    }

    @SuppressLint("NewApi")
    public boolean hasHighDefinition() {
        boolean containsHd = false;
        if (VERSION.SDK_INT > VERSION_CODES.GINGERBREAD) {
            // Opens its own camera for mCameraId just to query sizes and releases it afterwards;
            // at Gingerbread and below the answer is always false.
            Camera camera = Camera.open(mCameraId);
            List<Camera.Size> videoSizes = getSupportedVideoSizes(camera);
            if (videoSizes != null) {
                for (int i = 0; i < videoSizes.size(); i++) {
                    if (videoSizes.get(i) != null) {
                        // A height over 1000 counts as HD: 1920x1080 qualifies, 1280x720 does not.
                        if (videoSizes.get(i).height > 1000) {
                            containsHd = true;
                        }
                    }
                }
            }
            camera.release();
        }
        return containsHd;
    }

    @TargetApi(VERSION_CODES.HONEYCOMB)
    private List<Size> setupFromPrefferedPreviewSizeNew(Camera camera) {
        Parameters cameraParams = camera.getParameters();
        // The preferred size is only logged and plays no part in the result.
        Size preferredPreviewSize = cameraParams.getPreferredPreviewSizeForVideo();
        List<Size> supportedVideoResolutions = getSupportedVideoSizes(camera);


        if (preferredPreviewSize != null) {
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "getPreferredPreviewSize(): "
                        + preferredPreviewSize.width + " x "
                        + preferredPreviewSize.height);
            }
        } else {
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "cameraParams.getPreferredPreviewSizeForVideo() is null");
            }
        }


        if (supportedVideoResolutions != null) {
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "getSupportedVideoSizes():");
            }

            // Sorts the returned list in place, largest pixel area first, which attachCamera
            // relies on to pick the largest size under the cap.
            Collections.sort(supportedVideoResolutions, new ReverseSizeComparator());
            for (Camera.Size size : supportedVideoResolutions) {
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "  " + size.width + " x " + size.height);
                }
            }
        } else {
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "supportedVideoResolutions is null");
            }
        }

        return supportedVideoResolutions;
    }

    @TargetApi(VERSION_CODES.HONEYCOMB)
    public List<Size> getSupportedVideoSizes(Camera camera) {

        List<Camera.Size> sizes;
        // this is the important bit, and why this method is only available for >= 3.0
        if (camera.getParameters().getSupportedVideoSizes() != null) {
            sizes = camera.getParameters().getSupportedVideoSizes();
        } else {
            // no separate video sizes reported, fall back to the preview sizes
            sizes = camera.getParameters().getSupportedPreviewSizes();
        }
        // Null only when the camera reports neither video sizes nor preview sizes.
        return sizes;
    }

    public void startRecording() {
        // make sure that our camera is bound to the recorder
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Applies the output format, codecs, bit rates and the frame size chosen by attachCamera.
        mMediaRecorder.setProfile(mCamcorderProfile);

        // set output file
        mRecordedVideo = new VideoInfo();
        // A new VideoInfo per recording gives its file path as the target, and the media-store
        // insert later uses that same instance.
        mMediaRecorder.setOutputFile(mRecordedVideo.getFile().getAbsolutePath());

        try {
            if (DBGConfig.allowLogs) {
                Log.v(TAG, "  Preparing and starting mediarecorder");
            }
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // Set only after start returns, so a failed start never leaves the flag true and the
            // timer never runs.
            mOnAir = true;
            mTimeStarted = System.currentTimeMillis();
            mRecordingListener.onEvent(RecordingEvent.ON_AIR);

            // The first tick comes 100 ms after ON_AIR; getRecordedTime measures from
            // mTimeStarted.
            mHandler.postDelayed(mTimerRunnable, TIMER_RESOLUTION);
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, " IOException: Prepare failed for " + mRecordedVideo.getFile() + " " + e.getMessage());
            }
            resetAfterFailedStart();
            mRecordingListener.onEvent(RecordingEvent.ERROR);
        } catch (RuntimeException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "  Could not start media recorder. ", e);
            }
            resetAfterFailedStart();
            mRecordingListener.onEvent(RecordingEvent.ERROR);
        }
    }

    // a recorder that failed to prepare or start takes nothing but a reset, which also clears the limits and the orientation set on it
    private void resetAfterFailedStart() {
        mMediaRecorder.reset();
        try {
            mMediaRecorder.setMaxFileSize(MAX_FILE_SIZE);
            mMediaRecorder.setMaxDuration(MAX_RECORDING_DURATION_MS);
        } catch (RuntimeException ignored) {
        }
        mMediaRecorder.setOrientationHint(mOrientationHint);
    }

    public void stopRecording() {
        // Does nothing unless on air. The timer and the flag are cleared before stop, so no tick
        // fires even if stop throws.
        if (mOnAir) {
            try {
                mHandler.removeCallbacks(mTimerRunnable);
                mOnAir = false;
                mMediaRecorder.stop();
                // Runs only when stop returns normally; an IllegalStateException keeps the file
                // but skips the insert.
                InsertVideoIntoCPTask task = new InsertVideoIntoCPTask();
                task.execute();
            } catch (IllegalStateException ignored) {
            } catch (RuntimeException e) {
                // stop failed, discard the unusable recording
                mRecordedVideo.getFile().delete();
            }
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (DBGConfig.allowLogs) {
            Log.e(TAG, "MediaRecorder onError: " + what);
        }
        // Only reports the error; the recorder is not stopped here and mOnAir keeps its value.
        mRecordingListener.onEvent(RecordingEvent.ERROR);
    }

    public String getRecordedVideoFilePath() {
        // Gives the current or last recording's path, including while recording is still in
        // progress.
        return mRecordedVideo.getFile().getAbsolutePath();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Size and duration limits give COMPLETE without calling stopRecording, so mOnAir stays
        // true until the listener stops; an unknown info gives ERROR and stops here; other codes
        // are ignored.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "MediaRecorder onInfo: MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, extra = " + extra);
                }
                mRecordingListener.onEvent(RecordingEvent.COMPLETE);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "MediaRecorder onInfo: MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, extra = " + extra);
                }
                mRecordingListener.onEvent(RecordingEvent.COMPLETE);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "MediaRecorder onInfo: unknown error " + what + ", extra = " + extra);
                }
                mRecordingListener.onEvent(RecordingEvent.ERROR);
                stopRecording();
                break;
        }
    }

    public CamcorderProfile getCamcorderProfile() {
        return mCamcorderProfile;
    }

    /**
     * Orders by pixel area, largest first, and returns 0 for equal areas, so Collections.sort
     * keeps their relative order; for example 1280x720 (921600) sorts before 640x480 (307200).
     */
    private static final class ReverseSizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            int r1 = o1.width * o1.height;
            int r2 = o2.width * o2.height;
            if (r1 < r2) {
                return 1;
            } else if (r1 == r2) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public long getRecordedTime() {
        // Wall-clock milliseconds since the start while on air, otherwise 0, so it drops to 0 as
        // soon as recording stops.
        return mOnAir ? System.currentTimeMillis() - mTimeStarted : 0;
    }


    private class InsertVideoIntoCPTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captures the VideoInfo when the task is created, so a later start that replaces
         * mRecordedVideo does not change which file gets inserted.
         */
        private final VideoInfo mVideo = mRecordedVideo;

        @Override
        protected Void doInBackground(Void... voids) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, mVideo.mTitle);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, mVideo.mDisplayName);
            values.put(MediaStore.Video.Media.DESCRIPTION, "");
            values.put(MediaStore.Video.Media.DATE_TAKEN, mVideo.mDateTaken);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, mVideo.getFile().getAbsolutePath());

            Uri videoTable = Uri.parse("content://media/external/video/media");
            mContext.getContentResolver().insert(videoTable, values);
            return null;
        }
    }
}
