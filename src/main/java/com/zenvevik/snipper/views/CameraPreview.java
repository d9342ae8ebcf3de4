package com.zenvevik.snipper.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevik.snipper.helpers.DBGConfig;

import java.io.IOException;
import java.util.List;

/**
 * Shows the live picture of a camera. The preview surface is centred and keeps the aspect ratio
 * of the chosen preview size; any other child (e.g. a hint over the preview) covers the whole
 * view.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();

    private final SurfaceView mSurfaceView;
    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private AutofocusHandler mAutofocusHandler;
    private boolean mSurfaceCreated;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Attaches the camera to show, or detaches the current one with null. A camera attached while
     * the surface exists starts its preview right away; otherwise once the surface is ready.
     */
    public void setCamera(Camera camera) {
        stopAutofocus();
        mCamera = camera;
        mPreviewSize = null;
        if (mCamera != null) {
            choosePreviewSize(getWidth(), getHeight());
            requestLayout();
            if (mSurfaceCreated) {
                attachPreviewDisplay();
                startPreview();
            }
        }
    }

    /**
     * Replaces the shown camera by another one, whose preview is not running yet; the caller
     * starts it.
     */
    public void switchCamera(Camera camera) {
        stopAutofocus();
        mCamera = camera;
        mPreviewSize = null;
        choosePreviewSize(getWidth(), getHeight());
        applyParameters();
        if (mSurfaceCreated) {
            attachPreviewDisplay();
        }
        requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            attachPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            stopAutofocus();
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        stopAutofocus();
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child == mSurfaceView) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (mPreviewSize == null) {
            choosePreviewSize(width, height);
        }
        final int[] surfaceSize = surfaceSize(width, height);
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(surfaceSize[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(surfaceSize[1], MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child == mSurfaceView) {
                final int[] surfaceSize = surfaceSize(width, height);
                final int left = (width - surfaceSize[0]) / 2;
                final int top = (height - surfaceSize[1]) / 2;
                child.layout(left, top, left + surfaceSize[0], top + surfaceSize[1]);
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }

    /**
     * The largest size that fits the view and keeps the preview's aspect ratio. Preview sizes are
     * given for the sensor's landscape orientation, so they are turned for a portrait view.
     */
    private int[] surfaceSize(int width, int height) {
        if (mPreviewSize == null || width == 0 || height == 0) {
            return new int[]{width, height};
        }
        int previewWidth = mPreviewSize.width;
        int previewHeight = mPreviewSize.height;
        if (height > width) {
            previewWidth = mPreviewSize.height;
            previewHeight = mPreviewSize.width;
        }
        if (width * previewHeight > height * previewWidth) {
            return new int[]{height * previewWidth / previewHeight, height};
        } else {
            return new int[]{width, width * previewHeight / previewWidth};
        }
    }

    /**
     * Picks the supported preview size closest in aspect ratio to this view, preferring the one
     * nearest to the view's size.
     */
    private void choosePreviewSize(int width, int height) {
        if (mCamera == null || width == 0 || height == 0) {
            return;
        }
        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) {
            return;
        }
        final int longSide = Math.max(width, height);
        final int shortSide = Math.min(width, height);
        final double targetRatio = (double) longSide / shortSide;

        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestSizeDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            final double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            final int sizeDiff = Math.abs(size.height - shortSide);
            if (ratioDiff < bestRatioDiff - 0.05
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.05 && sizeDiff < bestSizeDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestSizeDiff = sizeDiff;
            }
        }
        mPreviewSize = best;
        if (DBGConfig.allowLogs && best != null) Log.d(TAG, "preview size " + best.width + "x" + best.height);
    }

    private void attachPreviewDisplay() {
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "Could not set the preview display", e);
        }
    }

    /**
     * Sets the chosen preview size and, where the camera has it, continuous video focus. Only
     * while the preview is stopped.
     */
    private void applyParameters() {
        final Camera.Parameters parameters = mCamera.getParameters();
        if (mPreviewSize != null) {
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        }
        final List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(parameters);
    }

    private void startPreview() {
        applyParameters();
        mCamera.startPreview();
        // without continuous focus, focus once the preview runs
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode())) {
            mAutofocusHandler = new AutofocusHandler(mCamera);
            mAutofocusHandler.start();
        }
    }

    private void stopAutofocus() {
        if (mAutofocusHandler != null) {
            mAutofocusHandler.cancel();
            mAutofocusHandler = null;
        }
    }
}
