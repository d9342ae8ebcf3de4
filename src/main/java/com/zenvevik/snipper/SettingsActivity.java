/*
 * Builds the settings screen from a preference resource and wires each entry to its handler.
 * Profile editing, push settings and social management open other activities; logout and password
 * change show dialogs. The Wi-Fi and video recorder entries write the user's choice into the user
 * content controller. The share-with-friends entry builds a plain-text send intent and passes it
 * through generateCustomChooserIntent, which queries installed send targets, keeps those whose
 * label or package is on the allow lists, sorts them by label and wraps them in a system chooser.
 * onActivityResult turns results for the login and social connect request codes into toasts.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.zenvevik.snipper.baseclasses.BaseSherlockPreferenceActivity;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.SignOutHelper;
import com.zenvevik.snipper.views.ChangePasswordDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends BaseSherlockPreferenceActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();


    /**
     * Lower-case app labels allowed in the share chooser. A target matches only when its label,
     * lowered, equals one of these exactly, so a label with extra words does not match.
     */
    private final String[] nameOfAppsToShareWith = {"facebook", "twitter", "gmail", "viber",
            "line", "hangouts", "linkedin", "skype", "whatsapp", "bbm",
            "instagram", "facebook messenger", "tuenti", "flipagram", "vine",
            "tango", "google+", "wechat", "orkut", "badoo",
            "发布新微博", "habbo", "人人", "flickr", "pinterest", "reddit", "stumbleupon",
            "tumblr", "outlook.com", "y! mail"};

    /**
     * Package names allowed in the share chooser even when their label is not in
     * nameOfAppsToShareWith. They are checked only after the label test fails.
     */
    private final String[] nameOfPackagesToShareWith = {"com.google.android.email", "com.android.mms",
            "ru.ok.android", "com.vkontakte.android", "com.qzone"};

    /**
     * Labels excluded from the share chooser before either allow list is consulted. The match is
     * against the label as loaded, without lowering its case.
     */
    private final String[] blacklist = {"drive", "keep"};

    /**
     * Request codes recognised by onActivityResult. The two connect codes share one branch there.
     */
    private static final int REQUEST_SNIPPER_LOGIN = 11;
    private static final int REQUEST_FACEBOOK_CONNECT = 22;
    private static final int REQUEST_TWITTER_CONNECT = 32;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every findPreference call below expects its key to exist in this resource, since each
        // result is used without a null check.
        addPreferencesFromResource(R.layout.settings);

        PreferenceScreen pfSc = getPreferenceScreen();

        // Title and summary are set from code, overriding whatever the resource gives this entry.
        pfSc.findPreference("snipper_settings_my_profile").setTitle(R.string.snipper_settings_my_profile_title);
        pfSc.findPreference("snipper_settings_my_profile").setSummary(R.string.snipper_settings_my_profile_summary);
        pfSc.findPreference("snipper_settings_my_profile").setOnPreferenceClickListener(myProfilePrefClick);

        pfSc.findPreference("share_with_friends").setOnPreferenceClickListener(shareWithFriendsPrefClick);

        pfSc.findPreference("logout").setOnPreferenceClickListener(mOnLogout);

        pfSc.findPreference("only_video_network_when_wifi").setOnPreferenceChangeListener(onWifiPrefChangeListener);

        pfSc.findPreference("push_notification_settings").setOnPreferenceClickListener(onPushNotificationsSettingsClickListener);

        pfSc.findPreference("change_password").setOnPreferenceClickListener(mOnPasswordChangeClickListener);

        pfSc.findPreference("manage_socials").setOnPreferenceClickListener(mOnManageSocialsClickListener);

        setupVideoRecorderPref(pfSc);

    }

    /**
     * Shows the stored built-in recorder flag on the checkbox and saves every toggle straight to
     * the user content controller. Returning true lets the checkbox keep its own new checked state
     * as well.
     */
    private void setupVideoRecorderPref(PreferenceScreen pfSc) {
        CheckBoxPreference recorderPref = (CheckBoxPreference)pfSc.findPreference("video_recorder");
        recorderPref.setChecked(SnipperApp.getUserContentController().getUseBuiltInVideoRecorder());
        recorderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference delivers its new state as a Boolean, so this cast holds.
                Boolean value = (Boolean) newValue;
                SnipperApp.getUserContentController().setUseBuiltInVideoRecorder(value);
                return true;
            }
        });
    }

    private final Preference.OnPreferenceClickListener myProfilePrefClick = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            Intent intent = new Intent(SettingsActivity.this, EditProfileActivity.class);
            startActivity(intent);

            // Returning false reports the click as unhandled to the preference framework; the
            // activity has already been started.
            return false;
        }
    };

    private final Preference.OnPreferenceClickListener shareWithFriendsPrefClick = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if(DBGConfig.allowLogs) Log.d(TAG,"shareWithFriendsPrefClick click");
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The prefilled text is the only payload, and every targeted intent cloned from this
            // one carries it.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_friend_prefilled));

            startActivity(generateCustomChooserIntent(shareIntent, blacklist, nameOfAppsToShareWith, nameOfPackagesToShareWith));

            return false;
        }
    };

    /**
     * Maps the list choice to a boolean: the value "0" means video only on Wi-Fi, and any other
     * value means not.
     */
    private final Preference.OnPreferenceChangeListener onWifiPrefChangeListener = new Preference.OnPreferenceChangeListener()
    {
        //0: only wifi.
        private final static String ONLYWIFI = "0";

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            final String value = (String)newValue;
            if(DBGConfig.allowLogs) Log.d(TAG,"onWifiPrefChangeListener, value: "+value);

            ((ListPreference)preference).setValue(value);

            final boolean onlyOnWifi = value.equals(ONLYWIFI);

            SnipperApp.getUserContentController().saveOnlyOnWifiPref(onlyOnWifi);

            // The value was already applied with setValue above, so false keeps the framework from
            // applying the same change a second time.
            return false;
        }
    };

    private final Preference.OnPreferenceClickListener mOnLogout = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // The sign-out flow, including any confirmation, is left to SignOutHelper.
            SignOutHelper.showSignOffDialog(SettingsActivity.this);
            return false;
        }
    };

    private final Preference.OnPreferenceClickListener onPushNotificationsSettingsClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
           Intent intent = new Intent(SettingsActivity.this, PushSettingsActivity.class);
            startActivity(intent);
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mOnPasswordChangeClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            // A new dialog is created on every click, so no state carries over between attempts.
            ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(SettingsActivity.this);
            changePasswordDialog.show();
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mOnManageSocialsClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            Intent intent = new Intent(SettingsActivity.this, ManageSocialsSettingsDialogWrapper.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Handles results by request code; any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SNIPPER_LOGIN:
            {
                // A successful login closes the settings screen after the toast; other results
                // leave it open.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.successfully_logged_in, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_FACEBOOK_CONNECT:
            case REQUEST_TWITTER_CONNECT:
            {
                switch (resultCode) {
                    // -1000 is treated as a server error and RESULT_OK shows a done toast. Every
                    // other result, including cancel, returns silently.
                    case AuthorizeActivity.RESULT_UNKNOWN_ERROR:
                        Toast.makeText(this, R.string.general__server_error, Toast.LENGTH_SHORT).show();
                        return;
                    case Activity.RESULT_OK:
                        Toast.makeText(this, R.string.general__done, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        return;
                }
                break;
            }
        }
    }

    /**
     * Builds a chooser limited to allowed targets. It queries every activity that handles the
     * prototype's action and type. An entry is skipped if it has no activityInfo or its label is
     * in forbiddenChoices. It is kept if its lowered label is in selectedChoices or its package is
     * in selectedPackages. Kept entries are sorted by label, and each becomes a clone of the
     * prototype aimed at one component. If the query returns nothing or nothing is kept, a plain
     * chooser over the unfiltered prototype is returned.
     */
    private Intent generateCustomChooserIntent(Intent prototype,
                                               String[] forbiddenChoices,
                                               String[] selectedChoices,
                                               String[] selectedPackages) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent chooserIntent;

        // The query uses a bare intent with only action and type, so extras on the prototype do
        // not affect which activities are listed.
        final Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        final List<ResolveInfo> resInfo = getPackageManager()
                .queryIntentActivities(dummy, 0);

        if (!resInfo.isEmpty())
        {
            for (final ResolveInfo resolveInfo : resInfo)
            {
                if (resolveInfo.activityInfo == null
                        || Arrays.asList(forbiddenChoices).contains(
                        resolveInfo.activityInfo.loadLabel(getPackageManager())))
                    continue;

                final HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);

                final String appName = String.valueOf(resolveInfo.activityInfo
                        .loadLabel(getPackageManager()));
                info.put("simpleName", appName);

                // Example: a target labelled "Gmail" lowers to "gmail" and is kept. A label of
                // "Email" fails this test but is still kept if its package is
                // com.google.android.email.
                if (Arrays.asList(selectedChoices).contains(appName.toLowerCase())) {
                    intentMetaInfo.add(info);
                } else {
                    if (Arrays.asList(selectedPackages).contains(resolveInfo.activityInfo
                            .packageName)) {
                        intentMetaInfo.add(info);
                    }
                }
            }

            if (!intentMetaInfo.isEmpty()) {
                // String.compareTo is case-sensitive, so labels starting with capitals sort before
                // those starting with lower-case letters.
                Collections.sort(intentMetaInfo,
                        new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> map,
                                               HashMap<String, String> map2) {
                                return map.get("simpleName").compareTo(
                                        map2.get("simpleName"));
                            }
                        });
                for (final HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Cloning keeps the prototype's action, type and extras. Setting both package
                    // and class pins the intent to one activity.
                    final Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(
                            metaInfo.get("packageName"),
                            metaInfo.get("className"));

                    targetedShareIntents.add(targetedShareIntent);
                }

                final String shareVia = getString(R.string.watch_clip__share_title);
                // Capitalises the first character of the resource text; for example, "share via"
                // becomes "Share via".
                final String shareTitle = shareVia.substring(0, 1).toUpperCase()+shareVia.substring(1);

                // The chooser takes one base intent plus extra initial intents, so the last sorted
                // entry is removed to become the base. With sorted entries Facebook, Gmail and
                // Twitter, Twitter is the base and the other two go into EXTRA_INITIAL_INTENTS.
                chooserIntent = Intent.createChooser(
                        targetedShareIntents.remove(targetedShareIntents.size() - 1),
                        shareTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[]{}));

                return chooserIntent;
            }
        }

        // Fallback when no target survives filtering: the chooser shows every handler of the
        // prototype, and the title is used without capitalising it.
        final String shareVia = getString(R.string.watch_clip__share_title);

        chooserIntent = Intent.createChooser(prototype, shareVia);

        return chooserIntent;
    }


}
