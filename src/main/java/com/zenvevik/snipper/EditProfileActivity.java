/*
 * Lets the logged-in user edit their display name, snippername, description and profile picture,
 * then saves them to the server. onCreate fills the form from the stored user. Focus listeners
 * check the snippername locally and then with an exact-match user search. The picture comes from a
 * chooser dialog: camera or gallery, then the crop activity, or a picture fetched by email. The
 * camera, crop step and upload all share one temp file, held in mPhotoFile. Submitting runs
 * UpdateUserTask, then FetchUserMeTask to reload the user, and the activity finishes with
 * RESULT_OK.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.RetrieveBitmaFromGravatarTask;
import com.zenvevik.snipper.asynctasks.SearchUsersTask;
import com.zenvevik.snipper.asynctasks.UpdateUserTask;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DialogTemplates;
import com.zenvevik.snipper.helpers.ImageHelper;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.views.CheckIndicator;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class EditProfileActivity extends BaseFragmentActivity {

    private static final String TAG = EditProfileActivity.class.getSimpleName();
    public static final String ACTION_UPDATE_PROFILE_REQUEST = "update_profile";

    /**
     * Inclusive upper bound used by isValidSnipperName; a 20-character name passes and a
     * 21-character one fails.
     */
    private static final int MAX_SNIPPERNAME = 20;

    /**
     * Request codes that onActivityResult switches on; a camera or gallery result leads to a
     * CROP_IMAGE request.
     */
    private static final int PICK_IMAGE = 100;
    private static final int CAMERA_CAPTURE = 101;
    private static final int CROP_IMAGE = 102;

    private FetchUserMeTask mRetrieveUserMeTask;

    private UpdateUserTask mUpdateUserTask;
    private SearchUsersTask mSearchUsersTask;
    private RetrieveBitmaFromGravatarTask mGravatarBitmapRetrieveTask;
    private RetrieveBitmaFromGravatarTask mUserProfilePicRetrieveTask;

    private AlertDialog mChooserDialog;

    private ImageView mProfilePicture;
    private EditText mDisplayName;
    private EditText mSnipperName;
    private EditText mDescription;
    private View mSubmitButton;
    private ProgressBar mProgressBar;
    private CheckIndicator mSnipperNameCheckIndicator;

    /**
     * Stays null until a crop finishes or a fetched bitmap is saved; it is passed to
     * UpdateUserTask as it stands, null included.
     */
    private File mPhotoFile;

    /**
     * Taken once in onCreate; supplies the id for the update, the email for the picture fetch and
     * the initial form values.
     */
    private User mCurrentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = SnipperApp.getUserContentController().getLoggedInUser();
        // With no logged-in user the activity finishes without a layout, so the view fields stay
        // null.
        if(mCurrentUser == null) {
            finish();
        } else {
            //hide title
            getSupportActionBar().hide();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.edit_profile);

            findViewsById();
            addViewListeners();

            // Must run after findViewsById, because it writes into the views and may start the
            // picture fetch.
            fillUserData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each task field is null until its task has been started, and may still be null if
        // onCreate finished early, hence the checks.
        if(mGravatarBitmapRetrieveTask != null)
            mGravatarBitmapRetrieveTask.cancel(true);
        if(mSearchUsersTask != null)
            mSearchUsersTask.cancel(true);
        if(mUserProfilePicRetrieveTask != null)
            mUserProfilePicRetrieveTask.cancel(true);
        if(mUpdateUserTask != null)
            mUpdateUserTask.cancel(true);
        if(mRetrieveUserMeTask != null)
            mRetrieveUserMeTask.cancel(true);
    }

    private void findViewsById() {
        mProfilePicture = (ImageView) findViewById(R.id.profile_image);
        mDisplayName = (EditText) findViewById(R.id.displayname_field);
        mSnipperName = (EditText) findViewById(R.id.snippername_field);
        mDescription = (EditText) findViewById(R.id.profileTextResult);
        mSubmitButton = findViewById(R.id.submit_button);
        mProgressBar = (ProgressBar) findViewById(R.id.progressProfileInfo);
        mSnipperNameCheckIndicator = (CheckIndicator) findViewById(R.id.snippername_check_indicator);

        // Hidden until the snippername field first loses focus.
        mSnipperNameCheckIndicator.setVisibility(View.INVISIBLE);
    }

    private void addViewListeners() {

        mProfilePicture.setOnClickListener(mProfilePictureClickListener);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true shows a toast for each failing field; nothing is uploaded unless
                // both fields pass.
                if(checkFields(true)) {
                    uploadProfileInfo();
                } 
            }
        });

        mSnipperName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    final String snippername = mSnipperName.getText().toString();
                    // Names that fail the local rules are marked INVALID at once, with no server
                    // search.
                    if(TextUtils.isEmpty(snippername) || !isValidSnipperName(snippername)){
                        mSnipperNameCheckIndicator.setVisibility(View.VISIBLE);
                        mSnipperNameCheckIndicator.setState(CheckIndicator.State.INVALID);
                    } else {
                        mSnipperNameCheckIndicator.setVisibility(View.VISIBLE);
                        // The outcome listener reads the list from mSearchUsersTask, so the field
                        // must always point to the newest search; any earlier one is cancelled.
                        if (mSearchUsersTask != null) mSearchUsersTask.cancel(true);
                        mSearchUsersTask = new SearchUsersTask(snippername, mOnSnippernameSearchOutcomeListener);
                        mSearchUsersTask.setExactMatch(true);
                        mSearchUsersTask.addScopeField(SearchUsersTask.ScopedField.SNIPPER_NAME);

                        mSnipperNameCheckIndicator.setState(CheckIndicator.State.CHECKING);
                        mSearchUsersTask.execute();
                    }
                    // Runs on every blur so the hint text matches the field, whatever the search
                    // later reports.
                    checkFields(false);
                }
            }
        });

        mDisplayName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    checkFields(false);
                }
            }
        });
    }

    /**
     * Accepts 2 to 20 characters, each a letter, a digit or '_'; "ab_1" passes, while "a" (too
     * short) and "a-b" (has '-') fail. Character.isLetter also accepts non-ASCII letters such as
     * 'é'.
     */
    private boolean isValidSnipperName(final String snippername) {
        final int length = snippername.length();
        if(length <=1 || length>MAX_SNIPPERNAME) {
            return false;
        }
        for(int i=0;i<length;i++){
            char c = snippername.charAt(i);
            if(Character.isDigit(c) || Character.isLetter(c)
                    || c == '_'){
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Dismisses chooser dialog (if any)
     */
    private void dismissChooser() {
        if (mChooserDialog != null) {
            mChooserDialog.dismiss();
            mChooserDialog = null;
        }
    }

    private final View.OnClickListener mProfilePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showChooser();
        }
    };

    private final HttpOutcomeListener mOnSnippernameSearchOutcomeListener
            = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            if (result == HttpResult.OK) {
                final List<User> candidates = mSearchUsersTask.getUserList();
                final boolean valid
                        = ((candidates == null) || candidates.isEmpty());
                if(!valid){
                    mSnipperNameCheckIndicator.setState(CheckIndicator.State.INVALID);
                } else {
                    mSnipperNameCheckIndicator.setState(CheckIndicator.State.VALID);
                }
            } else {
                // The name could not be checked: show no verdict
                mSnipperNameCheckIndicator.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void showChooser() {

        // Dismiss existing dialog (if any)
        dismissChooser();

        // showChooser dismisses any earlier dialog first, so at most one chooser is open at a
        // time.
        mChooserDialog = new AlertDialog.Builder(this)
                .setIcon(0)
                .create();

        mChooserDialog.setTitle(R.string.select_picture);

        View inflatedView = LayoutInflater.from(this).inflate(R.layout.profile_picture_chooser, null);

        Button cameraButton = (Button) inflatedView.findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the photo there; without it, it hands back a small bitmap and no uri
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempPictureFile()));
                startActivityForResult(captureIntent, CAMERA_CAPTURE);
            }
        });

        Button galleryButton = (Button) inflatedView.findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PICK_IMAGE);
            }
        });

        Button gravatarButton = (Button) inflatedView.findViewById(R.id.gravatar_button);
        gravatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchFromGravatar();
            }
        });

        mChooserDialog.setView(inflatedView);
        mChooserDialog.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if(DBGConfig.allowLogs) Log.d(TAG, "onActivityResult, requestCode: " + requestCode);

        // A cancel from camera, gallery or crop returns silently and leaves the chooser open.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        Uri photoUri;
        switch(requestCode) {

            case PICK_IMAGE:
            case CAMERA_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result with no intent carries no uri, so there is nothing to crop.
                    if(resultIntent == null && requestCode == PICK_IMAGE){
                        Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
                        break;
                    }
                    dismissChooser();
                    // The camera wrote to the temp file given as EXTRA_OUTPUT, so its uri is
                    // rebuilt from that file; the gallery uri comes from the result intent.
                    photoUri = requestCode == CAMERA_CAPTURE ? Uri.fromFile(getTempPictureFile()) : resultIntent.getData();
                    performCrop(photoUri);
                } else {
                    Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
                }
                break;
            case CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop step wrote its output to the same temp file, which now becomes the
                    // picture to upload.
                    mPhotoFile = getTempPictureFile();
                    // The path is the same on every pick, so skipping Picasso's memory cache keeps
                    // an earlier image under that key from being shown.
                    Picasso.with(this).load(mPhotoFile).memoryPolicy(MemoryPolicy.NO_CACHE).fit().error(R.drawable.no_profile_image).into(mProfilePicture);
                } else {
                    Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private File getTempPictureFile() {
        // Always the same path under external storage, so each call returns the same file.
        // createNewFile leaves an existing file in place, and an IOException is only logged, with
        // the File still returned.
        final File f = new File(Environment.getExternalStorageDirectory(), "/profile_pic.jpg");
        try {
            f.createNewFile();
        } catch (IOException e) {
            Log.e("io",e.getMessage());
        }
        return f;
    }

    private void performCrop(final Uri picUri){
        // Asks for a square crop scaled to 400x400, written to the shared temp file that the
        // CROP_IMAGE branch then reads.
        final Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 400);
        cropIntent.putExtra("outputY", 400);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempPictureFile()));

        startActivityForResult(cropIntent, CROP_IMAGE);
    }

    private void fetchFromGravatar() {

        // Only the newest fetch may deliver a bitmap; any earlier one is cancelled first.
        if(mGravatarBitmapRetrieveTask != null)
            mGravatarBitmapRetrieveTask.cancel(true);

        mGravatarBitmapRetrieveTask = new RetrieveBitmaFromGravatarTask(mCurrentUser.getEmail(),new RetrieveBitmaFromGravatarTask.OnBitmapRetrievedListener() {
                @Override
                public void onBitmapRetrieved(String email, Bitmap value) {
                    // A null bitmap is ignored: the chooser stays open and the current picture and
                    // mPhotoFile stay as they were.
                    if(value != null){
                        dismissChooser();
                        // The saved file is what a later submit uploads.
                        mPhotoFile = ImageHelper.saveImage(value);
                        Picasso.with(EditProfileActivity.this).load(mPhotoFile).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(mProfilePicture);
                    }
                }
            });

        mGravatarBitmapRetrieveTask.execute();
    }

    private User getUserFromForms(){
        // Holds only the three form fields; the user id and picture file go to UpdateUserTask
        // separately.
        User user = new User();

        user.mDisplayName = mDisplayName.getText().toString();
        user.mSnippername = mSnipperName.getText().toString();
        user.mAbout = mDescription.getText().toString();

        return user;
    }

    private void uploadProfileInfo(){
        User user = getUserFromForms();

        mProgressBar.setVisibility(View.VISIBLE);
        mUpdateUserTask = new UpdateUserTask(mCurrentUser.getId(),user,mPhotoFile,mSaveUserOutcomeListener);
        mUpdateUserTask.execute();
    }

    private final HttpOutcomeListener mSaveUserOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {

            // The spinner is hidden for every outcome before the result is handled.
            mProgressBar.setVisibility(View.GONE);

            switch(result) {
                case OK:
                    // A successful save is followed by reloading the user, so the app's stored
                    // copy matches the server.
                    if(mRetrieveUserMeTask != null) mRetrieveUserMeTask.cancel(true);
                    findViewById(R.id.snippername_hint).setVisibility(View.GONE);
                    mRetrieveUserMeTask
                            = new FetchUserMeTask(mRefreshLoggedInUserOutcomeListener);
                    mRetrieveUserMeTask.execute();
                    break;
                // CONFLICT and BAD_REQUEST are both shown as a snippername problem, with its hint
                // made visible.
                case CONFLICT:
                    Toast.makeText(EditProfileActivity.this, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
                    findViewById(R.id.snippername_hint).setVisibility(View.VISIBLE);
                    break;
                case BAD_REQUEST:
                    Toast.makeText(EditProfileActivity.this, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
                    findViewById(R.id.snippername_hint).setVisibility(View.VISIBLE);
                    break;
                default:
                    Toast.makeText(EditProfileActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
                    findViewById(R.id.snippername_hint).setVisibility(View.GONE);
                    break;
            }
        }
    };

    private final HttpOutcomeListener mRefreshLoggedInUserOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {

            switch (result) {
                case OK:
                    // The task reports through this listener, so its user is read back from the
                    // mRetrieveUserMeTask field.
                    final User fetchedUser = mRetrieveUserMeTask.getUser();
                    if (fetchedUser != null) {
                        SnipperApp.getUserContentController().setLoggedInUser(fetchedUser);
                        SnipperApp.getDeviceContentController().registerDevice();

                        Intent userChangedBroadcast = new Intent(BroadcastIntents.ACTION_USER_DETAILS_CHANGED);
                        EditProfileActivity.this.sendBroadcast(userChangedBroadcast);
                        EditProfileActivity.this.setResult(Activity.RESULT_OK);
                    } else {
                        Toast.makeText(EditProfileActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
                    }

                    // The activity finishes after any OK result, even when no user came back;
                    // RESULT_OK is set only when one did.
                    EditProfileActivity.this.finish();
                    break;
                // On CANNOT_REACH or any other failure the activity stays open, so the user can
                // submit again.
                case CANNOT_REACH:
                    final Dialog dialog = DialogTemplates.getNoNetworkDialog(EditProfileActivity.this);
                    dialog.show();
                    break;
                default:
                    Toast.makeText(EditProfileActivity.this, R.string.general_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private void fillUserData(){
        mDisplayName.setText(mCurrentUser.mDisplayName);
        mSnipperName.setText(mCurrentUser.mSnippername);
        mDescription.setText(mCurrentUser.mAbout);
        final String profilePicURL = mCurrentUser.getProfilePicUrl();
        // A stored picture url is loaded directly. Otherwise a placeholder is shown and a fetch by
        // email is started, which replaces it only if a bitmap arrives.
        if(!TextUtils.isEmpty(profilePicURL)){
            Picasso.with(this).load(profilePicURL).error(R.drawable.no_profile_image).fit().into(mProfilePicture);
        } else {
            mProfilePicture.setImageResource(R.drawable.no_profile_image);
            fetchFromGravatar();
        }
        // Sets the hint visibility for the prefilled values, without toasts.
        checkFields(false);
    }

    private boolean checkFields(boolean showToastMessages){
        // Both checks always run, so both hints are updated on every call; the result is true only
        // when both fields pass.
        boolean valid = true;
        if(mSnipperName.getText() == null || TextUtils.isEmpty(mSnipperName.getText().toString())
                || !isValidSnipperName(mSnipperName.getText().toString())) {
            findViewById(R.id.snippername_hint).setVisibility(View.VISIBLE);
            if(showToastMessages) Toast.makeText(this, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
            valid &= false;
        } else {
            findViewById(R.id.snippername_hint).setVisibility(View.GONE);
        }

        if(mDisplayName.getText() == null || TextUtils.isEmpty(mDisplayName.getText().toString())) {
            findViewById(R.id.display_name_hint).setVisibility(View.VISIBLE);
            if(showToastMessages) Toast.makeText(this, R.string.please_fill_in_display_name, Toast.LENGTH_LONG).show();
            valid &= false;
        } else {
            findViewById(R.id.display_name_hint).setVisibility(View.GONE);
        }
        return valid;
    }
}
