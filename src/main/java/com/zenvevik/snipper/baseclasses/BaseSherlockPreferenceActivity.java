/*
 * Base preference-screen activity that sets the app theme and locks portrait orientation. It shows
 * an Up arrow in the action bar and sends every setTitle call to the action bar title. Pressing Up
 * returns to the parent activity and finishes this one.
 */
package com.zenvevik.snipper.baseclasses;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.zenvevik.snipper.R;

public class BaseSherlockPreferenceActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Snipper);
        super.onCreate(savedInstanceState);
        // The orientation is requested on every creation, so the screen stays portrait even after
        // a rotation recreates it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getActionBar returns null when the theme has no action bar, so each use checks for null
        // first.
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        applyTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource id to text, so both overloads go through applyTitle.
        applyTitle(getResources().getString(titleId));
    }

    /**
     * Only the action bar title is set, because super.setTitle is not called. With no action bar,
     * a title change has no visible effect.
     */
    private void applyTitle(CharSequence title) {
        if (getActionBar() != null) getActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // navigateUpFromSameTask starts the parent activity declared for this one. finish
                // then closes this screen.
                NavUtils.navigateUpFromSameTask(this);
                finish();
                handled = true;
                break;
        }

        // Returning false for any other item lets the framework keep dispatching it.
        return handled;
    }
}
