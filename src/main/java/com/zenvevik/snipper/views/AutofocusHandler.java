/*
 * Runs camera autofocus through this Handler. start queues the first attempt, and each failed
 * attempt posts another one two seconds later. This repeats until an attempt succeeds or cancel
 * removes the pending post.
 */
package com.zenvevik.snipper.views;

import android.hardware.Camera;
import android.os.Handler;

public class AutofocusHandler extends Handler {
    private final Camera mCamera;
    private final Runnable mAutoFocusRunnable = new Runnable() {

        private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
                // A successful focus ends the cycle because nothing more is posted.
                if (!autoFocusSuccess) {
                    // Will try to focus again in a moment
                    postDelayed(mAutoFocusRunnable, 2 * 1000);
                }
            }
        };

        @Override
        public void run() {
            mCamera.autoFocus(mAutoFocusCallback);
        }
    };

    public AutofocusHandler(Camera cam) {
        mCamera = cam;
    }

    public void cancel() {
        // Removes only attempts still waiting in the queue, not a focus call the camera has
        // already received.
        removeCallbacks(mAutoFocusRunnable);
    }

    public void start() {
        post(mAutoFocusRunnable);
    }
}
