/*
 * Builds the help and settings screen from an XML preference resource and attaches a click
 * listener to each entry. Most entries open a web link after checking that the device is online;
 * "Contact us" opens an email pre-filled with device details, and "Forgot password" starts its own
 * activity. The version entry shows the app version, and clicking it six times adds a hidden list
 * for choosing the backend API base URL. That list is also added straight away when the current
 * base URL is not the default. The choice is written to the shared API retriever held by
 * SnipperApp.
 */
package com.zenvevik.snipper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.baseclasses.BaseSherlockPreferenceActivity;
import com.zenvevik.snipper.consts.ApiConstants;
import com.zenvevik.snipper.helpers.DialogTemplates;

import java.util.Locale;

public class HelpActivity extends BaseSherlockPreferenceActivity
{
    /** TAG for logging */
    @SuppressWarnings("unused")
    private static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * Version label in the form "name (code)", read once in onCreate and used both as the version
     * summary and inside the contact email; stays null if the package lookup fails.
     */
    private String mVersionText;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Reads this app's own package info; flags 0 is enough because only versionName and
            // versionCode are needed.
            final PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // For example, versionName "2.1" and versionCode 42 give "2.1 (42)".
            mVersionText = pInfo.versionName + " (" + pInfo.versionCode
                    + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Lookup failure is only printed, so the screen still opens and mVersionText stays
            // null.
            e.printStackTrace();
        }

        // Must run before any findPreference call below, since those keys only exist once this
        // resource has been inflated into the screen.
        addPreferencesFromResource(R.layout.help_options);

        final PreferenceScreen pfSc = getPreferenceScreen();

        // Each listener returns false, so the framework still runs its default click handling
        // after the listener's own action.
        pfSc.findPreference("snipper_settings_about").setOnPreferenceClickListener(
                aboutPrefClick);
        pfSc.findPreference("snipper_settings_privacy").setOnPreferenceClickListener(
                privacyPrefClick);
        pfSc.findPreference("snipper_settings_terms").setOnPreferenceClickListener(
                termsPrefClick);
        pfSc.findPreference("faq").setOnPreferenceClickListener(faqPrefClick);
        pfSc.findPreference("snipper_settings_contactus").setOnPreferenceClickListener(
                contactUsPrefClick);

        pfSc.findPreference("forgot_password").setOnPreferenceClickListener(mForgotPasswordClick);

        // Shows the version label computed above under the version entry.
        pfSc.findPreference("snipper_settings_version").setSummary(mVersionText);
        pfSc.findPreference("snipper_settings_version").setOnPreferenceClickListener(
                mOnVersionClickListener);
        pfSc.findPreference("faq").setOnPreferenceClickListener(mOnFaqClickListener);

        pfSc.findPreference("snipper_settings_version").setSummary(mVersionText);
        pfSc.findPreference("snipper_settings_version").setOnPreferenceClickListener(
                mOnVersionClickListener);

        // a non-default backend is in use, so expose the API selector right away
        if (!ApiConstants.DEFAULT_BASE_URL_V3.equals(SnipperApp.getApiV3Retriever().getBaseUrl()))
        {
            addApiPreference();
        }
    }

    /**
     * Adds a ListPreference keyed "change_api" to the end of the screen, so the user can pick
     * among preset base URLs or enter a custom host. The version click listener checks for this
     * key to stop counting once the list exists.
     */
    private void addApiPreference()
    {
        ListPreference pref = new ListPreference(this);
        pref.setEntries(R.array.pref_array_api_base_titles);
        pref.setEntryValues(R.array.pref_array_api_base_values);
        // Pre-selects the entry whose value matches the retriever's current base URL; if no preset
        // value matches, no entry is checked.
        pref.setValue(SnipperApp.getApiV3Retriever().getBaseUrl());
        pref.setTitle("API base");
        pref.setDialogTitle("Select a backend API");
        // This key is what mOnVersionClickListener looks up, so it must stay in step with that
        // check.
        pref.setKey("change_api");
        getPreferenceScreen().addPreference(pref);
        // The change listener applies the chosen value to the API retriever right away.
        pref.setOnPreferenceChangeListener(mOnApiBaseChangeListener);
    }

    /**
     * OnClickListener for the "Contact us" preference.
     */
    private final Preference.OnPreferenceClickListener contactUsPrefClick =
        new Preference.OnPreferenceClickListener()
    {
        // Builds the email body by appending one formatted string per device fact (manufacturer,
        // model, API level, app version, locale language) after a fixed opening, then hands it to
        // the user content controller to send.
        public boolean onPreferenceClick(final Preference preference)
        {
            final String teamEmail = getString(R.string.settings__team_mail);
            final String title = getString(R.string.emailSendTitle);
            final String subject = getString(R.string.emailSubject);

            String body = getString(R.string.emailBodyBegin);
            body += getString(R.string.emailPhoneManufacturer, Build.MANUFACTURER);
            body += getString(R.string.emailPhoneModel, Build.MODEL);
            body += getString(R.string.emailAndroidAPI, Build.VERSION.SDK_INT);
            body += getString(R.string.emailSnipperVersion, mVersionText);
            // Uses the default locale's display language, for example "English", rather than a
            // locale code.
            body += getString(R.string.emailLocale,
                    Locale.getDefault().getDisplayLanguage());

            SnipperApp.getUserContentController().sendEmail(HelpActivity.this, teamEmail, title,
                    subject, body);
            return false;
        }
    };

    /**
     * OnClickListener for the "Forgot password" preference.
     */
    private final Preference.OnPreferenceClickListener mForgotPasswordClick =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            // Starts the password reset screen on top of this one; nothing is returned to this
            // activity.
            Intent intent = new Intent(HelpActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
            return false;
        }
    };

    /**
     * OnClickListener for the "About us" preference.
     */
    private final Preference.OnPreferenceClickListener aboutPrefClick =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            // When offline, only a no-network dialog is shown and no browser intent is fired; the
            // same check guards each link entry below.
            if (!SnipperApp.getNetworkStatusHelper().isOnline())
            {
                DialogTemplates.getNoNetworkDialog(HelpActivity.this).show();
            }
            else
            {
                Uri uri = Uri.parse(getString(R.string.settings__about_link));
                // ACTION_VIEW hands the URL to whatever app handles web links, usually a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
    };
    /**
     * OnClickListener for the "Privacy policy" preference.
     */
    private final Preference.OnPreferenceClickListener privacyPrefClick =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            if (!SnipperApp.getNetworkStatusHelper().isOnline())
            {
                DialogTemplates.getNoNetworkDialog(HelpActivity.this).show();
            }
            else
            {
                Uri uri = Uri.parse(getString(R.string.settings__privacy_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
    };
    /**
     * OnClickListener for the "Terms and conditions" preference.
     */
    private final Preference.OnPreferenceClickListener termsPrefClick =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            if (!SnipperApp.getNetworkStatusHelper().isOnline())
            {
                DialogTemplates.getNoNetworkDialog(HelpActivity.this).show();
            }
            else
            {
                Uri uri = Uri.parse(getString(R.string.register__terms_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
    };
    /**
     * OnClickListener for the "FAQ" preference that checks the network first.
     */
    private final Preference.OnPreferenceClickListener faqPrefClick =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            if (!SnipperApp.getNetworkStatusHelper().isOnline())
            {
                DialogTemplates.getNoNetworkDialog(HelpActivity.this).show();
            }
            else
            {
                Uri uri = Uri.parse(getString(R.string.settings__faq_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
    };

    private final Preference.OnPreferenceClickListener mOnFaqClickListener =
        new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(final Preference preference)
        {
            if (!SnipperApp.getNetworkStatusHelper().isOnline())
            {
                DialogTemplates.getNoNetworkDialog(HelpActivity.this).show();
            }
            else
            {
                Uri uri = Uri.parse(getString(R.string.settings__faq_link));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return false;
        }
    };

    private final Preference.OnPreferenceClickListener mOnVersionClickListener =
        new Preference.OnPreferenceClickListener()
    {
        // Clicks counted so far; it lives inside the listener instance, so it resets only when the
        // activity is recreated.
        int mCounter = 0;

        public boolean onPreferenceClick(final Preference preference)
        {
            // Counting only happens while the API list is absent; once it has been added, by this
            // listener or by onCreate, clicks do nothing.
            if (getPreferenceScreen().findPreference("change_api") == null)
            {
                // Clicks one to five raise the count from 0 to 5; the sixth click fails this test
                // and unlocks the list.
                if (mCounter < 5)
                {
                    mCounter++;
                }
                else
                {
                    Toast.makeText(HelpActivity.this, "Unlocked developer mode!", Toast.LENGTH_LONG)
                            .show();
                    addApiPreference();
                    // Returning true marks the click as handled; the counting path returns false.
                    return true;
                }
            }
            return false;
        }
    };

    private final Preference.OnPreferenceChangeListener mOnApiBaseChangeListener =
        new Preference.OnPreferenceChangeListener()
    {
        public boolean onPreferenceChange(final Preference preference, final Object newValue)
        {
            // Choosing the "custom" entry opens a prompt for a host instead of applying a preset
            // URL.
            if (newValue.equals("custom"))
            {
                // get simple_prompt view
                LayoutInflater li = LayoutInflater.from(HelpActivity.this);
                // Inflated with no parent because the dialog supplies its own container.
                View promptsView = li.inflate(R.layout.simple_prompt, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        HelpActivity.this);

                // set simple_prompt view to alertdialog builder
                alertDialogBuilder.setView(promptsView);
                TextView tvTitle = (TextView) promptsView.findViewById(R.id.title);
                tvTitle.setText("Enter host/IP: ");
                final EditText input = (EditText) promptsView.findViewById(R.id.input);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            // The text typed into the prompt becomes the new base URL exactly as
                            // entered.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // use the user input as the API base URL
                                SnipperApp.getApiV3Retriever().setBaseUrl(input.getText().toString());
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Closes the prompt and leaves the base URL as it was.
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertD = alertDialogBuilder.create();

                // show it
                alertD.show();
            }
            else
            {
                // Preset entries carry the full base URL as their value, so it is applied
                // directly.
                SnipperApp.getApiV3Retriever().setBaseUrl((String) newValue);
            }
            // Returning true lets the list keep the picked value, including "custom".
            return true;
        }
    };
}
