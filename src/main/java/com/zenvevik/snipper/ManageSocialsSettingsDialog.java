package com.zenvevik.snipper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ManageSocialsSettingsDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ManageSocialsSettingsDialog.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private ImageView      mTwitterButton;
    private ImageView      mFacebookButton;

    private final OnClickListener mTwitterButtonClickListener  = new OnClickListener() {

                                                                   @Override
                                                                   public void onClick(View view) {
                                                                       if (SnipperApp.getTwitterController()
                                                                               .isSignedInToTwitter()) {
                                                                           SnipperApp.getTwitterController().logout();
                                                                       } else {
                                                                           Intent intent = new Intent(getContext(),
                                                                                                      AuthorizeTwitterActivity.class);
                                                                           getContext().startActivity(intent);
                                                                       }

                                                                       checkState();
                                                                   }
                                                               };
    private final OnClickListener mFacebookButtonClickListener = new OnClickListener() {

                                                                   @Override
                                                                   public void onClick(View view) {
                                                                       if (SnipperApp.getFacebookController()
                                                                               .isSessionOpened()) {
                                                                           SnipperApp.getFacebookController().logout();
                                                                       } else {
                                                                           Intent intent = new Intent(getContext(),
                                                                                                      AuthorizeFacebookActivity.class);
                                                                           getContext().startActivity(intent);
                                                                       }

                                                                       checkState();
                                                                   }
                                                               };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View contentView = inflater.inflate(R.layout.manage_socials_settings, null);

        mFacebookButton = (ImageView) contentView.findViewById(R.id.facebook_button);
        mTwitterButton = (ImageView) contentView.findViewById(R.id.twitter_button);

        mFacebookButton.setOnClickListener(mFacebookButtonClickListener);
        mTwitterButton.setOnClickListener(mTwitterButtonClickListener);

        return contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(R.string.settings__share_socials);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // A rotation recreates the host with this dialog: only a dialog that goes closes it
        if (!getActivity().isChangingConfigurations()) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkState();
    }

    private void checkState() {
        if (SnipperApp.getTwitterController().isSignedInToTwitter()) {
            mTwitterButton.setImageResource(R.drawable.twitter_selected_button);
        } else {
            mTwitterButton.setImageResource(R.drawable.twitter_not_selected_button);
        }

        if (SnipperApp.getFacebookController().isSessionOpened()) {
            mFacebookButton.setImageResource(R.drawable.facebook_selected_button);
        } else {
            mFacebookButton.setImageResource(R.drawable.facebook_not_selected_button);
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }
}
