/*
 * Runs a video-recording screen on the Camera API: onCreate picks the back-facing camera and
 * builds a CameraRecorder, and opens a native camera wrapper instead if that constructor throws
 * IllegalArgumentException. onResume opens the camera and wires it to the preview and recorder,
 * and onPause releases it, so mCamera is only non-null between those two calls. Orientation sensor
 * readings and display rotation set the preview orientation and the recorder's target orientation.
 * Recorder events drive the blinking timer and completion. A finished recording or a video picked
 * from the gallery is handed to BroadcastActivity by file path, and this activity finishes.
 */
package com.zenvevik.snipper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.controllers.CameraRecorder;
import com.zenvevik.snipper.views.CameraPreview;
import com.zenvevik.snipper.views.PlaceHolderView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Activity shows camera preview page, taken video handling
 *
 */
@SuppressLint("ResourceAsColor")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CamcorderActivity extends BaseFragmentActivity {

  private static final String TAG = CamcorderActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise a gallery pick.
     */
    private static final int CHOOSE_VIDEO_FROM_GALLERY = 111;

    /**
     * Elapsed milliseconds are wrapped in a Date and formatted: "ss" below one minute, "mm:ss"
     * from one minute on.
     */
    private static SimpleDateFormat mTimerDisplayMinutes = new SimpleDateFormat("mm:ss");
    private static SimpleDateFormat mTimerDisplaySeconds = new SimpleDateFormat("ss");

    static {
        // The timer shows an elapsed time, not a time of day: no time zone offset applies
        mTimerDisplayMinutes.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimerDisplaySeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Stays null if its constructor threw, which is why onDestroy checks it.
     */
    private CameraRecorder mCameraRecorder;
    private OrientationEventListener mOrientationEventListener;
    private Camera mCamera;
    private int numberOfCameras;
    /**
     * Index of the last back-facing camera found in onCreate, or 0 if no camera faces back.
     */
    private int mDefaultCameraId;

    /**
     * The user's own HD choice, kept apart from the recorder's quality flag because
     * setParamsHdFrontCamera forces high quality on the front camera.
     */
    private boolean isHdSelected = false;
    private boolean mHasHd = false;
    private Button mHighDefinitionButton;

    private View mRecordButton;
    private TextView mTimerText;

    private CameraPreview mPreview;
    private String mCurrentVideoFilename;
    /**
     * Index of the open camera; the rotation methods and setParamsHdFrontCamera read its
     * CameraInfo through this.
     */
    private int mCameraCurrentlyLocked;
    /**
     * -1 until the first sensor reading, then one of 0, 90, 180 or 270.
     */
    private int mDeviceRotationDegrees = -1;
    private PlaceHolderView mHdPlaceHolder;
    private View mSwitchCameraButton;
    private ImageButton mChooseImageFromGalleryButton;

    private final OnClickListener mHdPlaceHolderClickListener = new OnClickListener() {
  @Override
  public void onClick(View v) {
   // Tapping the HD overlay only dismisses it; the HD setting itself is unchanged.
   mPreview.removeView(mHdPlaceHolder);

  }
 };

 //Listener for the mChooseImageFromGalleryButton
 private final OnClickListener mChooseImageFromGalleryButtonClickListener=  new OnClickListener()
    {
        @Override
        public void onClick(View v) {
              // Picking from the gallery is ignored while a recording runs.
              if (!mCameraRecorder.isRecording()) {        
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, CHOOSE_VIDEO_FROM_GALLERY);
        }
        }};

    //Listener for the mHighDefinitionButton
    private final OnClickListener mHighDefinitionButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Read before toggling, so the new state is the inverse of this value.
            boolean isSelected = v.isSelected();
            if (!mCameraRecorder.isRecording()) {

                v.setSelected(!isSelected);
                mCameraRecorder.setIsHighQuality(!isSelected);
                if (v.isSelected()) {
                    mHighDefinitionButton.setTextColor(getResources().getColor(R.color.yellow_color));

                    String text = getString(R.string.recording__hdr_on).toUpperCase();
                    mHighDefinitionButton.setText(text);
                    mHighDefinitionButton.setBackgroundResource(R.drawable.yellow_border_button_on);
                    isHdSelected = true;
                    // A new overlay is created on each switch-on; the off branch and the recording
                    // events remove whichever one was created last.
                    mHdPlaceHolder = new PlaceHolderView(getBaseContext());
                    mHdPlaceHolder.setOnClickListener(mHdPlaceHolderClickListener);
                    mPreview.addView(mHdPlaceHolder);
                } else {
                    mHighDefinitionButton.setTextColor(getResources().getColor(R.color.white));
                    String text = getString(R.string.recording__hdr_off).toUpperCase();
                    mHighDefinitionButton.setText(text);
                    mHighDefinitionButton.setBackgroundResource(R.drawable.yellow_border_button_off);
                    isHdSelected = false;
                    mPreview.removeView(mHdPlaceHolder);
                }
            }
        }
    };

    //Listener for the mRecordButton
    private final OnClickListener mRecordButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mCameraRecorder.isRecording()) {
                stopVideoRecordingAndStartBroadcast();
            } else {
                // The Camera API requires unlocking the camera before a recorder can use it; the
                // recording event listener locks it again.
                mCamera.unlock();
                mCameraRecorder.startRecording();
                SnipperApp.getLocationController().getUserLocation(CamcorderActivity.this);
            }
        }
    };

    //Listener for the mSwitchCameraButton
    private final OnClickListener mSwitchCameraButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With one camera the tap does nothing.
            if (numberOfCameras > 1) {
                if (mCamera != null) {
                    // The old camera is stopped, detached from recorder and preview, and released
                    // before the next one is opened.
                    mCamera.stopPreview();
                    mCameraRecorder.detachCamera();
                    mPreview.setCamera(null);
                    mCamera.release();
                    mCamera = null;
                }
                // Cycles through indices, e.g. with two cameras index 1 becomes (1 + 1) % 2 = 0.
                mCamera = Camera.open((mCameraCurrentlyLocked + 1) % numberOfCameras);
                mCameraCurrentlyLocked = (mCameraCurrentlyLocked + 1) % numberOfCameras;
                mPreview.switchCamera(mCamera);
                if (mCameraRecorder != null) {
                    mCameraRecorder.detachCamera();

                    mCameraRecorder.attachCamera(mCamera);
                }
                // Facing and sensor orientation differ per camera, so both rotations and the HD
                // settings are recomputed before the preview restarts.
                handleDisplayRotation();
                handleDeviceOrientationChanged();
                setParamsHdFrontCamera();
                mCamera.startPreview();
            }

        }
    };

    //Listener for the change in workflow.
    private final CameraRecorder.OnRecordingEventsListener mRecordingEventsListener = new CameraRecorder.OnRecordingEventsListener() {
        @Override
        public void onEvent(CameraRecorder.RecordingEvent recEvent) {
            // Every event, timer ticks included, removes the HD overlay and locks the camera
            // before the switch runs.
            mPreview.removeView(mHdPlaceHolder);
            mCamera.lock();
            switch (recEvent) {
                case ON_AIR:
                    //disable camera switching while recording.
                    mSwitchCameraButton.setEnabled(false);
                    break;
                case COMPLETE:
                    stopVideoRecordingAndStartBroadcast();
                    break;
                case ON_TIMER_UPDATE:
                    updateRecordTime();
                    break;
                // Any event not handled above is reported with a generic error toast.
                default:
                    Toast.makeText(CamcorderActivity.this, R.string.general_error, Toast.LENGTH_LONG)
                            .show();
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Go fullscreen.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        numberOfCameras = Camera.getNumberOfCameras();

        CameraInfo cameraInfo = new CameraInfo();
        mDefaultCameraId = 0;

        // The loop keeps the last back-facing index, so with several back cameras the highest
        // index wins.
        for (int i = 0; i < numberOfCameras; i++) {

            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                mDefaultCameraId = i;
            }
        }

        // On failure the method returns before setContentView, so no views or listeners are set up
        // and mCameraRecorder stays null.
        try {
            mCameraRecorder = new CameraRecorder(this, mDefaultCameraId, mRecordingEventsListener);
        } catch (IllegalArgumentException e) {
            // If getting camera api fails we will redirect to the system's ui camera app
            startActivity(new Intent(this, NativeCameraAppWrapperActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.camcorder_layout);

        findViews();

        mHighDefinitionButton.setOnClickListener(mHighDefinitionButtonClickListener);
        mRecordButton.setOnClickListener(mRecordButtonClickListener);
        mSwitchCameraButton.setOnClickListener(mSwitchCameraButtonClickListener);
        mChooseImageFromGalleryButton.setOnClickListener(mChooseImageFromGalleryButtonClickListener);

        // Without HD the button is blanked and disabled, and mHasHd stays false so
        // setParamsHdFrontCamera does nothing.
        if (!mCameraRecorder.hasHighDefinition()) {
            mHighDefinitionButton.setText("");
            mHighDefinitionButton.setEnabled(false);

        } else {
            mHasHd = true;
        }

        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Normalize orientation to 0, 90, 180, or 270
                int degrees = (((orientation + 45) / 90) * 90) % 360;
                // Rotation work is done only when the rounded value changes, not on every sensor
                // reading.
                if (degrees != mDeviceRotationDegrees) {
                    mDeviceRotationDegrees = degrees;
                    handleDeviceOrientationChanged();
                }
            }

        };
        // If the sensor cannot report orientation, mDeviceRotationDegrees stays -1.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        enableCameraFeatures();
    }

    private void findViews() {
        mRecordButton = findViewById(R.id.record_button);
        mPreview = (CameraPreview) findViewById(R.id.camera_preview);
        mTimerText = (TextView) findViewById(R.id.timer_text);
        mSwitchCameraButton = findViewById(R.id.switch_camera_button);
        mHighDefinitionButton = (Button) findViewById(R.id.high_definition_button);
        mHighDefinitionButton.setText(getString(R.string.recording__hdr_off).toUpperCase());
        mChooseImageFromGalleryButton = (ImageButton) findViewById(R.id.chooseImageFromGalleryButton);
    }

    /**
     * Hides the switch button unless there are at least two cameras, and shows the HD button only
     * on Honeycomb or later; setParamsHdFrontCamera may change the HD button's visibility again.
     */
    private void enableCameraFeatures() {
        if (numberOfCameras <= 1) {
            mSwitchCameraButton.setVisibility(View.GONE);
        } else {
            mSwitchCameraButton.setVisibility(View.VISIBLE);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mHighDefinitionButton.setVisibility(View.VISIBLE);
        } else {
            mHighDefinitionButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
      //free recorder release object()
        if (mCameraRecorder != null) {
            mCameraRecorder.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        //start camera
        mCamera = Camera.open(mDefaultCameraId);
        mCameraCurrentlyLocked = mDefaultCameraId;

        // Needs mCameraCurrentlyLocked set first, since it reads that camera's CameraInfo.
        handleDisplayRotation();

        mPreview.setCamera(mCamera);
        //camera(video) store to recorder.
        mCameraRecorder.attachCamera(mCamera);
        // The default camera may not be the one chosen before a pause: set the recorder and HD button for it
        if (mDeviceRotationDegrees != -1) {
            // Skipped while the value is still -1, which would otherwise skew the rotation sum by
            // one degree.
            handleDeviceOrientationChanged();
        }
        setParamsHdFrontCamera();
    }

  /**
   * Sets the recorded video's rotation from sensor and device angles: a back camera with sensor 90
   * and device 270 gives (90 + 270) % 360 = 0; a front camera with sensor 270 and device 90 gives
   * (270 - 90 + 360) % 360 = 180.
   */
  private void handleDeviceOrientationChanged() {
        if (mCamera != null) {
            // We should set proper camera rotation in order to produce correct mp4
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(mCameraCurrentlyLocked, info);

            int rotation;

            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation - mDeviceRotationDegrees + 360) % 360;
            } else { // back-facing camera
                rotation = (info.orientation + mDeviceRotationDegrees) % 360;
            }
            mCameraRecorder.setTargetOrientation(rotation);
        }

        // View.setRotation exists only from Honeycomb on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            rotateViews();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void rotateViews() {
        // Turning views by the negative device angle keeps them readable as the device rotates.
        mTimerText.setRotation(-mDeviceRotationDegrees);
        mSwitchCameraButton.setRotation(-mDeviceRotationDegrees);
    }

    /**
     * Sets the preview orientation from the display rotation; expects mCamera open. A back camera
     * with sensor 90 on ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front camera with sensor
     * 270 on ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
     */
    private void handleDisplayRotation() {
        int rotation;

        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraCurrentlyLocked, info);

        int displayOrientation = getWindowManager().getDefaultDisplay().getRotation();
        // Any rotation value not listed below leaves 0 degrees.
        int degrees = 0;
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360; // compensate the mirror
        } else { // back-facing
            rotation = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(rotation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor listener is stopped and the camera is detached from recorder and preview
        // before release; onResume reverses each step.
        mOrientationEventListener.disable();

        // release camera
        if (mCamera != null) {
            mCameraRecorder.detachCamera();
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }
    //Handles the video picked from the gallery, ignoring images
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery request code with non-null data is handled; the result code is not
        // checked.
        if (requestCode == CHOOSE_VIDEO_FROM_GALLERY && data != null) {
            Uri selectedImageUri = data.getData();
            String selectedImagePath = getPath(selectedImageUri);
            // A path ending in jpg, png or ico in any case counts as an image and is dropped;
            // "clip.MP4" passes.
            boolean isImagePath = (selectedImagePath != null) && (selectedImagePath.toLowerCase().endsWith("jpg") || selectedImagePath
                    .toLowerCase().endsWith("png") || selectedImagePath.toLowerCase().endsWith("ico"));
            if (selectedImagePath != null && !isImagePath) {
                displayVideo(selectedImagePath);
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the activity-managed query, reading the first
     * row's DATA column; that constant comes from MediaColumns, so it names the same column for
     * video rows. Returns null when the query gives no cursor.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        }
        return null;
    }

    /**
     * Starts at -1 so the first timer tick always updates the display.
     */
    private int mLastPeriod = -1;

    /*
     * Update the timer text with the recorded time and blink the record button
     */
    private void updateRecordTime() {
        long recordTime = mCameraRecorder.getRecordedTime();

        // Parity of whole seconds, e.g. 2500 ms gives 0 and 3100 ms gives 1, so the text and blink
        // change once per second.
        int period = (int) ((recordTime / 1000) % 2);

        if (period != mLastPeriod) {
            mLastPeriod = period;

            Date d = new Date(recordTime);

            // 75000 ms is formatted in UTC as "01:15"; 45000 ms shows "45".
            if (recordTime < DateUtils.MINUTE_IN_MILLIS) {
                mTimerText.setText(mTimerDisplaySeconds.format(d));
            } else {
                mTimerText.setText(mTimerDisplayMinutes.format(d));
            }

            // Strictly greater than Honeycomb, so API 11 itself uses the visibility toggle.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                AlphaAnimation blinkanimation;

                if (period == 0) {
                    // Period 0 fades from full to 0.3 alpha and period 1 back up; setFillAfter
                    // holds the end alpha between ticks.
                    blinkanimation = new AlphaAnimation(1, 0.3f);
                } else {
                    blinkanimation = new AlphaAnimation(0.3f, 1);
                }

                blinkanimation.setDuration(300); // duration in milliseconds
                blinkanimation.setInterpolator(new LinearInterpolator());
                blinkanimation.setFillAfter(true);

                mRecordButton.setAnimation(blinkanimation);
            } else {
                mRecordButton.setVisibility(period == 0 ? View.VISIBLE : View.INVISIBLE);
            }

        }
    }

    /**
     * Disabling the button stops further taps from stopping the recorder again while the next
     * activity starts.
     */
    private void stopVideoRecordingAndStartBroadcast() {
        mRecordButton.setEnabled(false);
        mRecordButton.clearAnimation();
        mCameraRecorder.stopRecording();

        // A stored filename takes priority; otherwise the recorder's output path is used.
        if (mCurrentVideoFilename == null) {
            mCurrentVideoFilename = mCameraRecorder.getRecordedVideoFilePath();
        }

        displayVideo(mCurrentVideoFilename);

    }
    //Activity is started accord to arguements
    private void displayVideo(String selectedVideoFilePath) {
        //BroadCast Activity starts
        Intent intent = new Intent(this, BroadcastActivity.class);
        intent.putExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH, selectedVideoFilePath);
        startActivity(intent);
        finish();
    }
    //we have HD paramters for front camera
    private void setParamsHdFrontCamera(){
        if (mHasHd) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraCurrentlyLocked, info);

            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                mCameraRecorder.setIsHighQuality(true);
                mHighDefinitionButton.setVisibility(View.INVISIBLE);
                mPreview.removeView(mHdPlaceHolder);
            } else {
                mHighDefinitionButton.setVisibility(View.VISIBLE);
                if (!isHdSelected) {
                    mCameraRecorder.setIsHighQuality(isHdSelected);
                }

            }
        }

    }

}
