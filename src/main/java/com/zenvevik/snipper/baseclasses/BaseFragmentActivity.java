/*
 * Base AppCompat activity that applies the app theme before the framework builds the activity's
 * views.
 */
package com.zenvevik.snipper.baseclasses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvevik.snipper.R;

public class BaseFragmentActivity extends AppCompatActivity
{
 public static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, because views inflated from then on take
        // their styles from it.
        setTheme(R.style.Theme_Snipper);
        super.onCreate(savedInstanceState);

    }
 }
