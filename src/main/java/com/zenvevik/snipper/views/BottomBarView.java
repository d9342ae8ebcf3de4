/*
 * Compound bottom bar holding a record button and a label that shows the API base URL. The
 * constructor hides the button when there is no camera. When a camera exists and storage is
 * present, it wires the button to open one of two recording activities; when storage is missing,
 * it shows a toast instead. The label is set at once and again each time the shared ApiV3Retriever
 * reports a base URL change. The listener for this is registered in the constructor and removed in
 * onDetachedFromWindow.
 */
package com.zenvevik.snipper.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.CamcorderActivity;
import com.zenvevik.snipper.NativeCameraAppWrapperActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ApiConstants;
import com.zenvevik.snipper.helpers.ApiV3Retriever;
import com.zenvevik.snipper.helpers.StorageHelper;

public class BottomBarView extends FrameLayout {

    private final View mRecordButton;
    private final Context mContext;

    /**
     * Held in a field so the same instance is passed to both the add and the remove call on the
     * retriever.
     */
    private final ApiV3Retriever.OnBaseUrlChangeListener mOnBaseUrlChangeListener =
            new ApiV3Retriever.OnBaseUrlChangeListener() {

                @Override
                public void onChange(String newUrl) {
                    updateApiDisplay();
                }
            };
    private final TextView mApiMode;

    public BottomBarView(Context context) {
        this(context, null);
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.mContext = context;
        // Inflates into this view itself, so the findViewById calls below find the children of the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.bottom_bar_compound, this);

        mRecordButton = findViewById(R.id.snipp_button);
        if (hasCamera()) {
            if (StorageHelper.isSdPresent()) {
                mRecordButton.setVisibility(View.VISIBLE);
                mRecordButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // If the setting returns true or the device is below API 12, the native
                        // camera wrapper activity opens. CamcorderActivity is used only when the
                        // setting is false on API 12 or later.
                        boolean useBuiltIn = SnipperApp.getUserContentController()
                                .getUseBuiltInVideoRecorder();
                        // Fall back to the native camera app when the setting asks for it
                        // or when the device is older than API 12
                        if (useBuiltIn || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                            // Use native camera app to record video
                            Intent intent = new Intent(mContext, NativeCameraAppWrapperActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            // use the built-in slick recorder
                            Intent intent = new Intent(mContext, CamcorderActivity.class);
                            mContext.startActivity(intent);
                        }

                    }
                });

            } else {
                // With no storage, no click listener is set and the button keeps the visibility
                // the layout gives it.
                final Toast toast = Toast.makeText(getContext(),
                        R.string.general__no_sdcard_error, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            mRecordButton.setVisibility(View.GONE);
        }

        // Display current api url
        mApiMode = (TextView) findViewById(R.id.api_mode);
        updateApiDisplay();
        SnipperApp.getApiV3Retriever().addOnBaseUrlChangeListener(mOnBaseUrlChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener added in the constructor, so the retriever stops calling into a
        // detached view.
        SnipperApp.getApiV3Retriever().removeOnBaseUrlChangeListener(mOnBaseUrlChangeListener);
    }

    private void updateApiDisplay() {
        String newUrl = SnipperApp.getApiV3Retriever().getBaseUrl();
        // equals is called on the constant, so a null URL does not throw and makes the label
        // visible. The default URL hides the label, and any other URL is shown as its text.
        if (ApiConstants.DEFAULT_BASE_URL_V3.equals(newUrl)) {
            mApiMode.setVisibility(View.GONE);
        } else {
            mApiMode.setVisibility(View.VISIBLE);
            mApiMode.setText(newUrl);
        }
    }

    private boolean hasCamera() {
        // Camera.getNumberOfCameras exists only from Gingerbread (API 9) on, so older versions
        // assume a camera is present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? hasCameraPostGingerbread() : true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean hasCameraPostGingerbread() {
        int numCameras = Camera.getNumberOfCameras();
        return numCameras > 0;
    }
}
