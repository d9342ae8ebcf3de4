/*
 * Shows or hides the soft keyboard through InputMethodManager. Showing targets a given view.
 * Hiding needs a window token, taken from the activity's focused view or from a given view, and
 * nothing happens when there is no token.
 */
package com.zenvevik.snipper.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardPresenceHelper {

	public static void showKeyboard(View view, Context context) {
		InputMethodManager inputManager = (InputMethodManager) 
										   				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void dismissKeyboardIfPresent(Activity activity) {

		View view = activity.getCurrentFocus();

		if (view != null) {
			IBinder binder = view.getWindowToken();
			if (binder != null) {
				InputMethodManager inputManager = (InputMethodManager) 
						activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
				inputManager.hideSoftInputFromWindow(binder,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static void dismissKeyboardFromView(View view, Context context) {
		// Android runs with assertions off, so a null view goes past this line and throws
		// NullPointerException at getWindowToken.
		assert(view != null);
		
		IBinder binder = view.getWindowToken();
		if (binder != null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(binder,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
