/*
 * Builds AlertDialogs for common situations but never shows them; callers must call show()
 * themselves. It covers no-network notices, an "oops" error notice and simple OK dialogs built
 * from resource ids. Each dialog gets one positive or neutral button. The variants that take an
 * Activity and say "Finish" tie activity.finish() to that button, so confirming the dialog also
 * closes the screen.
 */
package com.zenvevik.snipper.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvevik.snipper.R;

/**
 * Create HERE any commonly used dialog to keep MAIN code clean 
 * DO NOT SHOW DIALOGS from here! (not even with TOASTs) 
 *
 */
public class DialogTemplates {
	
	private static final String TAG = DialogTemplates.class.getSimpleName();
	
	/**
	 * Passes null so that the default no-connection message resource is used.
	 */
	public static AlertDialog getNoNetworkDialogAndFinish(final Activity activity) {
		return getNoNetworkDialogAndFinish(activity, null);
	}

	public static AlertDialog getNoNetworkDialogAndFinish(final Activity activity, String message) {
		if ( DBGConfig.allowLogs ) {
			Log.d(TAG, "getNoNetworkDialogAndFinish");
			Log.d(TAG, "  message: " + message);
		}

		// setIcon(0) leaves no icon. The dialog is created before the button so the click listener
		// can capture it as a final variable and dismiss it.
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).setIcon(0).create();

		alertDialog.setTitle(R.string.no_data_connection_title);

		alertDialog.setMessage(message != null ? message : activity.getString(R.string.no_data_connection_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.general__ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses the dialog first, then finishes the activity that owns it.
						alertDialog.dismiss();
						activity.finish();
					}
				});

		return alertDialog;
	}

	public static AlertDialog getOopsDialog(final Activity activity,
			String message) {
		if ( DBGConfig.allowLogs ) {
			Log.d(TAG, "getOopsDialog");
			Log.d(TAG, "  message: " + message);
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(activity).setIcon(0).create();

		alertDialog.setTitle(R.string.signIn__oops);

		
		// No default here: the caller's message is shown exactly as given.
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.general__ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});

		return alertDialog;
	}

	/**
	 * Takes a Context rather than an Activity because this variant only dismisses and never
	 * finishes anything.
	 */
	public static AlertDialog getNoNetworkDialog(final Context context) {
		return getNoNetworkDialog(context, null);
	}
	
	public static AlertDialog getNoNetworkDialog(final Context context, String message) {
		if ( DBGConfig.allowLogs ) {
			Log.d(TAG, "getNoNetworkDialog");
			Log.d(TAG, "  message: " + message);
		}
		
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
										.setIcon(0)
										.create();

		alertDialog.setTitle(R.string.no_data_connection_title);
		alertDialog.setMessage(message != null ? message : context.getString(R.string.no_data_connection_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.general__ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		
		return alertDialog;
	}
	
	private static AlertDialog createSimpleOkDialog(final Activity activity, 
													Integer messageRes,
													Integer titleRes, 
													Integer buttonRes,
													boolean needsFinish) {
		// The listener does nothing unless needsFinish is set; the neutral button still closes the
		// dialog through AlertDialog's own button handling.
		final DialogInterface.OnClickListener clickListener = createClickListener(activity, needsFinish);

		// setNeutralButton takes an int, so a null buttonRes is unboxed and throws
		// NullPointerException.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setNeutralButton(buttonRes, clickListener)
					.setIcon(0)
					.setCancelable(true);

		// A null message or title resource is skipped and that part of the dialog stays empty.
		if (messageRes != null) {
			builder.setMessage(messageRes);
		}

		if (titleRes != null) {
			builder.setTitle(titleRes);
		}
		return builder.create();
	}

	/**
	 * @param messageRes - can be <b>null</b>
	 * @param titleRes - can be <b>null</b>
	 * @param buttonRes - NOT NULL
	 */
	public static AlertDialog getSimpleOkDialog(final Activity activity,
			Integer messageRes, Integer titleRes, Integer buttonRes) {
		return createSimpleOkDialog(activity, messageRes, titleRes, buttonRes, false);
	}

	/**
	 * @param messageRes - can be <b>null</b>
	 * @param titleRes - can be <b>null</b>
	 * @param buttonRes - NOT NULL
	 */
	public static AlertDialog getSimpleOkDialogWithFinish(final Activity activity,
			Integer messageRes, Integer titleRes, Integer buttonRes) {
		return createSimpleOkDialog(activity, messageRes, titleRes, buttonRes, true);
	}


	private static DialogInterface.OnClickListener createClickListener(final Activity activity, final boolean withFinish) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (withFinish) {
					activity.finish();
				}
			}
		};
	}
}
