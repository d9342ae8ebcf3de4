/*
 * Collects the profile details for one registration step (a name, an about text and an optional
 * picture) and hands them to the hosting registration activity. The picture comes from one of
 * three sources offered in a dialog: a camera capture, a gallery pick, or a remote avatar fetched
 * by the user's email. Camera and gallery results normally go through a square crop that writes
 * into a fixed file on external storage, and every successful source leaves mFile pointing at the
 * image shown in mPicView. On the next-step tap the name is checked against a length and character
 * rule, and only a passing name is forwarded together with the about text and mFile, which is
 * still null if no picture was chosen.
 */
package com.zenvevik.snipper.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.RegisterActivity;
import com.zenvevik.snipper.asynctasks.RetrieveBitmaFromGravatarTask;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.ImageHelper;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.models.api.User;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class RegisterUpdateProfileFragment extends BaseFragment
{
	private String TAG = RegisterUpdateProfileFragment.class.getSimpleName();

	public static final String ACTION_UPDATE_PROFILE_REQUEST = "update_profile";

	private RegisterActivity.GoToNext mCallback;

	private TextView fractionProcessView;
	private LinearLayout nextStepLayout;

	private EditText snipperNameView;
	private EditText aboutView;
	private TextView displayNameView;
	private ImageView mPicView;
	private AlertDialog mChooserDialog;
	/**
	 * Image passed on with the profile; it is replaced by each successful thumbnail, crop or
	 * avatar result and stays null until one arrives.
	 */
	private File mFile;
	/**
	 * Inclusive upper bound on name length; the lower bound is the len > 3 test in
	 * isValidSnipperName, so valid names have 4 to 20 characters.
	 */
	private static final int MAX_SNIPPERNAME = 20;

	private RetrieveBitmaFromGravatarTask mGravatarBitmapRetrieveTask;

	/**
	 * Request codes that onActivityResult uses to tell the gallery, camera and crop results apart,
	 * so each must be distinct.
	 */
	private static final int PICK_IMAGE = 100;
	private static final int CAMERA_CAPTURE = 101;
	private static final int CROP_IMAGE = 102;

	private final View.OnClickListener mProfilePictureClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showChooser();
		}
	};
	private RegisterActivity mParent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cached here because onCreateView calls setDisplayName, which reads the registered user
		// from the activity; the cast assumes the host is a RegisterActivity.
		mParent = (RegisterActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = null;
		// Devices below Honeycomb get a separate layout, and both layouts must provide every id
		// read in findViews.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			v = inflater.inflate(R.layout.register_update_profile_fragment_low, null, false);

		} else
		{
			v = inflater.inflate(R.layout.register_update_profile_fragment, null, false);
		}

		// initialize view
		findViews(v);
		// These calls must come after findViews, since the listeners, the display name and the
		// progress text all use the fields it fills.
		setOnClickListeners();
		setDisplayName();
		setProgress(RegisterActivity.REGISTER_UPDATE_PROFILE_STEP);

		return v;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (DBGConfig.allowLogs)
			Log.d(TAG, "onActivityResult, requestCode: " + requestCode);

		// A cancelled picker, camera or crop is ignored silently; any other non-OK code reaches
		// the branches below and shows the generic error toast.
		if (resultCode != Activity.RESULT_CANCELED)
		{
			switch (requestCode)
			{
			case PICK_IMAGE:
			case CAMERA_CAPTURE:
				if (resultCode == Activity.RESULT_OK)
				{
					if (resultIntent == null)
					{
						Toast.makeText(mParent, R.string.general_error, Toast.LENGTH_LONG).show();
					} else
					{
						// The chooser is closed only once a usable result has arrived, so after
						// the null-intent error the user can still pick another source.
						dismissChooser();
						final Uri imageUri = resultIntent.getData();
						// The camera intent is started without EXTRA_OUTPUT, so a camera app may
						// return only a small bitmap under the "data" extra instead of a Uri.
						final Bitmap thumbnail = resultIntent.getParcelableExtra("data");
						if (imageUri == null && thumbnail != null)
						{
							// the camera gave only its thumbnail, no picture to crop
							mFile = ImageHelper.saveImage(thumbnail);
							Picasso.with(mParent).load(mFile).memoryPolicy(MemoryPolicy.NO_CACHE).fit().error(R.drawable.no_profile_image).into(mPicView);
						} else
						{
							performCrop(imageUri);
						}
					}
				} else
				{
					Toast.makeText(mParent, R.string.general_error, Toast.LENGTH_LONG).show();
				}
				break;

			case CROP_IMAGE:
				if (resultCode == Activity.RESULT_OK)
				{
					// The crop activity wrote its output to the file passed as EXTRA_OUTPUT in
					// performCrop, and getTempPictureFile returns that same path, so nothing is
					// read from the result intent.
					mFile = getTempPictureFile();
					// NO_CACHE matters because the same file path gets new contents on every crop,
					// and a cached bitmap for that path would show the previous picture.
					Picasso.with(mParent).load(mFile).memoryPolicy(MemoryPolicy.NO_CACHE).fit().error(R.drawable.no_profile_image).into(mPicView);

				} else
				{
					Toast.makeText(mParent, R.string.general_error, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}

	}

	public void setCallback(RegisterActivity.GoToNext cb)
	{
		mCallback = cb;
	}

	// initialize view
	private void findViews(View v)
	{

		fractionProcessView = (TextView) v.findViewById(R.id.register_step_text);
		nextStepLayout = (LinearLayout) v.findViewById(R.id.next_step_layout);

		snipperNameView = (EditText) v.findViewById(R.id.profile_snippername);
		aboutView = (EditText) v.findViewById(R.id.profile_about);

		displayNameView = (TextView) v.findViewById(R.id.display_name);
		mPicView = (ImageView) v.findViewById(R.id.profile_image);
	}

	private void setProgress(int processCount)
	{
		// Renders the step as a fraction; for example, step 2 of 3 steps shows "2/3".
		fractionProcessView.setText(processCount + "/" + RegisterActivity.FULL_REGISTER_STEPS);
	}

	private void setOnClickListeners()
	{

		nextStepLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				validateData();
			}
		});

		mPicView.setOnClickListener(mProfilePictureClickListener);

	}

	private void dismissChooser()
	{
		if (mChooserDialog != null)
		{
			mChooserDialog.dismiss();
			mChooserDialog = null;
		}
	}

	private void showChooser()
	{

		// Closing any open dialog first keeps a single chooser in mChooserDialog, so
		// dismissChooser in the result paths closes the one on screen.
		dismissChooser();

		mChooserDialog = new AlertDialog.Builder(mParent).setIcon(0).create();
		mChooserDialog.setTitle(R.string.select_picture);

		final View dialogView = LayoutInflater.from(mParent).inflate(R.layout.profile_picture_chooser, null);

		final Button cameraButton = (Button) dialogView.findViewById(R.id.camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Intent cameraCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Started on the fragment, not the activity, so the result returns to this
				// fragment's onActivityResult with CAMERA_CAPTURE.
				startActivityForResult(cameraCaptureIntent, CAMERA_CAPTURE);
			}
		});

		final Button galleryButton = (Button) dialogView.findViewById(R.id.gallery_button);
		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PICK_IMAGE);
			}
		});

		final Button gravatarButton = (Button) dialogView.findViewById(R.id.gravatar_button);
		gravatarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fetchFromGravatar();
			}
		});

		mChooserDialog.setView(dialogView);
		mChooserDialog.show();

	}

	private void fetchFromGravatar()
	{
		// Only one fetch runs at a time: a repeated tap cancels the earlier task before starting a
		// new one.
		if (mGravatarBitmapRetrieveTask != null)
		{
			mGravatarBitmapRetrieveTask.cancel(true);
		}

		// Precondition: the activity already holds a registered user, because its email is read
		// here without a null check.
		mGravatarBitmapRetrieveTask = new RetrieveBitmaFromGravatarTask(mParent.getRegisteredUser().getEmail(),
				new RetrieveBitmaFromGravatarTask.OnBitmapRetrievedListener()
				{
					@Override
					public void onBitmapRetrieved(String url, Bitmap bitmap)
					{
						// A null bitmap means nothing was retrieved; the chooser then stays open
						// and mFile keeps its previous value.
						if (bitmap != null)
						{
							dismissChooser();
							mFile = ImageHelper.saveImage(bitmap);
							Picasso.with(mParent).load(mFile).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(mPicView);
						}
					}
				});

		mGravatarBitmapRetrieveTask.execute();
	}

	// temp file for the cropped picture
	private File getTempPictureFile()
	{
		// The path is always the same, so each crop overwrites the previous picture. createNewFile
		// does nothing if the file already exists, and an I/O failure is only logged while the
		// File is still returned.
		final File pictureFile = new File(Environment.getExternalStorageDirectory(), "/profile_pic.jpg");
		try
		{
			pictureFile.createNewFile();
		} catch (IOException e)
		{
			Log.e("io", e.getMessage());
		}
		return pictureFile;
	}

	private void performCrop(Uri picUri)
	{
		// Asks an activity that handles this crop action to cut a 1:1 region, scale it to 400 by
		// 400 pixels, and save it to the temp file.
		final Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(picUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", 400);
		cropIntent.putExtra("outputY", 400);

		final Uri outputUri = Uri.fromFile(getTempPictureFile());

		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		startActivityForResult(cropIntent, CROP_IMAGE);
	}

	@SuppressLint("DefaultLocale")
	private void validateData()
	{
		KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());

		final String snipperName = snipperNameView.getText().toString();

		// The empty case and the malformed case show the same message.
		if (TextUtils.isEmpty(snipperName))
		{
			Toast.makeText(mParent, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
		} else if (!isValidSnipperName(snipperName))
		{
			Toast.makeText(mParent, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
		} else
		{
			final String about = aboutView.getText().toString();
			mParent.updateSnipperNameAndAbout(snipperName, about, mFile);
		}
	}

	private boolean isValidSnipperName(String value)
	{

		// Stays false unless the length check passes and the loop runs. Inside the loop any bad
		// character returns false at once, so reaching the end means every character is a digit,
		// an ASCII letter or an underscore. For example, "ab_1" passes, "abc" is too short, and
		// "ab-cd" fails on '-'.
		boolean isValid = false;

		int len = value.length();
		if (len > 3 && len <= MAX_SNIPPERNAME)
		{
			for (int cp = 0; cp < len; cp++)
			{
				char ch = value.charAt(cp);
				if (!Character.isDigit(ch) && !isLatinLetter(ch) && ch != '_')
				{
					return false;
				} else
				{
					isValid = true;
				}
			}
		}

		return isValid;
	}

	public static boolean isLatinLetter(char ch)
	{
		// Accepts only ASCII A–Z and a–z; accented and non-Latin letters return false.
		return (ch >= 'A' && ch <= 'Z' || (ch >= 'a' && ch <= 'z'));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void setDisplayName()
	{
		final User u = mParent.getRegisteredUser();

		// A missing user or an empty display name leaves the layout's own text in place.
		if (u != null)
		{
			final String displayName = u.getDisplayName();

			if (!TextUtils.isEmpty(displayName))
			{
				displayNameView.setText(displayName);
			}
		}

		final String suggestSnipperName = getSugestedSnipperName();

		if (!TextUtils.isEmpty(suggestSnipperName))
		{
			snipperNameView.setText(suggestSnipperName);
		}
	}

	private String getSugestedSnipperName()
	{
		String suggestSnipperName = "";

		if (mParent.getRegisteredUser() != null && mParent.getRegisteredUser().getEmail() != null)
		{
			final String email = mParent.getRegisteredUser().getEmail();

			if (!TextUtils.isEmpty(email) && email.contains("@"))
			{
				// Takes the part before the first '@'. The suggestion is not run through
				// isValidSnipperName, so a local part such as "jo.doe" is prefilled but rejected
				// on the '.' until the user edits it.
				suggestSnipperName = email.substring(0, email.indexOf("@"));
			}
		}

		return suggestSnipperName;
	}

}
