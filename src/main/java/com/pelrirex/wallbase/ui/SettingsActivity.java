/*
 * Hosts the preferences screen: onCreate sets up a toolbar with a back button and adds
 * SettingsFragment on first creation. The fragment inflates the preference XML and keeps the
 * resolution and ratio list summaries equal to the chosen entry's label. It also clears the disk
 * cache on request and shows the app's version name and code. Clicking the version opens the
 * listing page for the free or paid build. The KEY_ constants name the stored preferences and are
 * public.
 */
package com.pelrirex.wallbase.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.Tools;

import java.io.IOException;

public class SettingsActivity extends ActionBarActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * Preference keys; findPreference looks entries up by these strings, so they must match the
     * keys in the preferences XML.
     */
    public static final String KEY_CATEGORY_W = "pref_key_category_w";
    public static final String KEY_CATEGORY_HR = "pref_key_category_hr";
    public static final String KEY_CATEGORY_WG = "pref_key_category_wg";
    public static final String KEY_RESOLUTION = "pref_key_resolution";
    public static final String KEY_SFW = "pref_key_sfw";
    public static final String KEY_SKETCHY = "pref_key_sketchy";
    public static final String KEY_RATIO = "pref_key_ratio";
    public static final String KEY_TIMEFRAME = "pref_key_timeframe";
    public static final String KEY_CLEAR_CACHE = "pref_key_clear_cache";
    public static final String KEY_VERSION = "pref_key_version";
    public static final String KEY_BOOST_MODE = "pref_key_boost_mode";
    public static final String KEY_DOWNLOAD_WHEN_SET = "pref_key_download_when_set";
    public static final String KEY_THUMBNAIL_SIZE = "pref_key_thumbnail_size";

    /**
     * Listing pages; the version entry opens one of them depending on Tools.isBuildFree().
     */
    private static final String URL_APP_PAID = "https://play.google.com/store/apps/details?id=com.pelrirex.wallbase.full";
    private static final String URL_APP_FREE = "https://play.google.com/store/apps/details?id=com.pelrirex.wallbase.free";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // activate back button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }

    }

    /**
     * Fragment showing the app preferences.
     */
    public static class SettingsFragment extends PreferenceFragment {

        ListPreference resolution;
        ListPreference ratio;

        public SettingsFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // set summaries to these two lists
            resolution = (ListPreference) findPreference(KEY_RESOLUTION);
            // The summary starts as the label of the stored value; getEntry() gives null when the
            // stored value matches no entry, leaving the summary empty.
            resolution.setSummary(resolution.getEntry());
            ratio = (ListPreference) findPreference(KEY_RATIO);
            ratio.setSummary(ratio.getEntry());

            // set change listeners on these two lists
            Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                    int index = -1;
                    int n = 0;

                    final ListPreference lp = (ListPreference) preference;
                    for (CharSequence oneValue : lp.getEntryValues()) {
                        if (oneValue.equals(newValue)) {
                            index = n;
                        }
                        n++;
                    }

                    boolean success;
                    if (index >= 0) {
                        success = true;
                        lp.setSummary(lp.getEntries()[index]);
                    } else {
                        success = false;
                        lp.setSummary(null);
                    }

                    return success;
                }
            };

            resolution.setOnPreferenceChangeListener(changeListener);
            ratio.setOnPreferenceChangeListener(changeListener);

            // set click listener on clear cache button
            Preference button = findPreference(KEY_CLEAR_CACHE);
            // Returns true in both outcomes, marking the click as handled; an IOException from
            // clearing only changes which toast is shown.
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    try {
                        DiskCache.clearCache(getActivity());
                        Toast.makeText(getActivity(), getString(R.string.info_cache_cleared), Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(getActivity(), getString(R.string.error_default), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            // compute and display app version
            String versionName = "";
            int versionCode = -1;
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Problems when retrieving app version number.", e);
            }
            Preference buttonVersion = findPreference(KEY_VERSION);
            // version_pattern is filled with the name first and the code second.
            buttonVersion.setSummary(String.format(getString(R.string.version_pattern), versionName, versionCode));

            // set click listener on version button
            buttonVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The free or paid listing is chosen by build, and ACTION_VIEW lets the system
                    // pick an app to open it.
                    String appUrl;
                    if (Tools.isBuildFree()) {
                        appUrl = URL_APP_FREE;
                    } else {
                        appUrl = URL_APP_PAID;
                    }
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    startActivity(myIntent);
                    return true;
                }
            });

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Adds nothing; it returns the view the parent class builds.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

    }

}
