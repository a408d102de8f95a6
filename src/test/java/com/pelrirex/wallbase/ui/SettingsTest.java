/*
 * Robolectric tests for SettingsActivity's preference screen and for how Home reacts to it. The
 * tests check that choices are stored where SettingsTools reads them, that list summaries follow
 * the pick, that Home reloads only when filters change, how caches are cleared, and what the
 * version entry shows and opens. openSettings runs the activity through setup, and screen finds
 * the SettingsFragment in R.id.container. pick calls a preference's change listener directly, so
 * it checks the listener's verdict and side effects without storing anything.
 */
package com.pelrirex.wallbase.ui;

import static com.pelrirex.wallbase.ui.SettingsActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jakewharton.disklrucache.DiskLruCache;
import com.pelrirex.wallbase.AppTest;
import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.SettingsBundle;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenRatio;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenResolution;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.SettingsTools;
import com.pelrirex.wallbase.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    private static ActivityController<SettingsActivity> openSettings() {
        // setup() drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static SettingsFragment screen(ActivityController<SettingsActivity> settings) {
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean pick(Preference preference, String value) {
        // Calling the listener directly bypasses storage. Only its return value and what it
        // changes, such as the summary, can be checked.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** Every choice on the settings screen is stored where SettingsTools reads it. */
    @Test
    public void choicesReachSettingsTools() {
        SettingsFragment screen = screen(openSettings());
        for (String key : new String[]{KEY_SFW, KEY_SKETCHY, KEY_CATEGORY_WG, KEY_CATEGORY_W,
                KEY_CATEGORY_HR, KEY_DOWNLOAD_WHEN_SET}) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
            // setChecked inverts each box and stores the result. Here that turns SFW from checked
            // to false and Sketchy from unchecked to true, giving the expected list below.
            box.setChecked(!box.isChecked());
        }
        ((ListPreference) screen.findPreference(KEY_RESOLUTION)).setValue("1920x1080");
        ((ListPreference) screen.findPreference(KEY_RATIO)).setValue("16x9");
        ListPreference size = (ListPreference) screen.findPreference(KEY_THUMBNAIL_SIZE);
        assertEquals("Medium", size.getSummary().toString());
        // setValue stores without calling the change listener, so the summary change checked next
        // does not depend on that listener.
        size.setValue("200");
        assertEquals("Large", size.getSummary().toString());

        // Reading back through SettingsTools proves the screen writes to the same preferences the
        // rest of the app reads.
        SettingsBundle stored = SettingsTools.getCurrentSettings(screen.getActivity());
        assertEquals(Arrays.asList(false, true, false, false, false, true), Arrays.asList(
                stored.isPuritySFW(), stored.isPuritySketchy(), stored.isCategoryWG(),
                stored.isCategoryW(), stored.isCategoryHR(), stored.isAutomaticDownload()));
        // The stored string "1920x1080" must come back as the matching enum constant, and "16x9"
        // likewise.
        assertEquals(WallhavenResolution.RES_1920_1080, stored.getResolution());
        assertEquals(WallhavenRatio.RAT_16_9, stored.getRatio());
        assertEquals(200f, SettingsTools.getThumbnailSize(screen.getActivity()), 0f);
    }

    /** Resolution and ratio summaries show the picked entry; an unknown value is refused and clears it. */
    @Test
    public void listSummariesFollowThePick() {
        SettingsFragment screen = screen(openSettings());
        Preference resolution = screen.findPreference(KEY_RESOLUTION);
        Preference ratio = screen.findPreference(KEY_RATIO);
        // With nothing picked, both summaries read "All".
        assertEquals("All", resolution.getSummary().toString());
        assertEquals("All", ratio.getSummary().toString());
        assertTrue(pick(resolution, "1920x1080"));
        // The stored value "1920x1080" is shown as its entry text "1920 x 1080".
        assertEquals("1920 x 1080", resolution.getSummary().toString());
        assertTrue(pick(ratio, "16x9"));
        assertEquals("16:9", ratio.getSummary().toString());
        // An unknown value makes the listener return false, which refuses it, and the summary is
        // set to null.
        assertFalse(pick(resolution, "7x7"));
        assertNull(resolution.getSummary());
    }

    /** Back from settings, the grids reload only when filters changed; thumbnail size sets the column width. */
    @Test
    public void returningFromSettingsAppliesChanges() throws Exception {
        ActivityController<Home> home = startHome();
        GridFragment toplist = (GridFragment) home.get().getFragmentManager().findFragmentByTag("TOPLIST");
        assertEquals(24, toplist.list.size());

        // Home is paused and stopped while settings is open. restart and resume then run Home's
        // return handling.
        home.pause().stop();
        ActivityController<SettingsActivity> settings = openSettings();
        ((ListPreference) screen(settings).findPreference(KEY_THUMBNAIL_SIZE)).setValue("200");
        settings.pause().stop().destroy();
        home.restart().resume();
        // A thumbnail size change alone must neither reload nor empty the grid. It only sets the
        // column width to 200 dp converted to pixels.
        assertEquals(24, toplist.list.size());
        assertFalse(toplist.isLoading);
        assertEquals(Tools.getPixelsFromDp(home.get(), 200), toplist.gridView.getRequestedColumnWidth());

        home.pause().stop();
        settings = openSettings();
        ((CheckBoxPreference) screen(settings).findPreference(KEY_SFW)).setChecked(false);
        ((CheckBoxPreference) screen(settings).findPreference(KEY_SKETCHY)).setChecked(true);
        settings.pause().stop().destroy();
        home.restart().resume();
        // The ids are compared as a set, so their order is not checked. The size check of 5 adds
        // that no id repeats, since the TreeSet would hide duplicates.
        waitFor(() -> new TreeSet<Integer>(ids(toplist.list)).equals(new TreeSet<Integer>(Arrays.asList(1007, 1019, 1033, 1048, 1056)))
                && toplist.list.size() == 5);
    }

    /** Clear cache empties the cache dirs and the page cache, and says so. */
    @Test
    public void clearCacheEmptiesTheCaches() throws Exception {
        SettingsFragment screen = screen(openSettings());
        Context context = screen.getActivity();
        File inner = new File(context.getCacheDir(), "picasso-cache/thumb");
        File outer = new File(context.getExternalCacheDir(), "image");
        for (File file : new File[]{inner, outer}) {
            // The parent folders are created first so that createNewFile can succeed. Its true
            // result shows each file is new.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        DiskLruCache cache = DiskCache.getCacheInstance(context);
        DiskCache.set(cache, "page", "html");
        // The cache is closed after writing and opened again to read, so the read shows that the
        // entry was written to disk.
        cache.close();
        assertEquals("html", DiskCache.get(DiskCache.getCacheInstance(context), "page"));

        Preference clear = screen.findPreference(KEY_CLEAR_CACHE);
        // The click listener reports the click as handled.
        assertTrue(clear.getOnPreferenceClickListener().onPreferenceClick(clear));
        assertFalse(inner.exists());
        assertFalse(outer.exists());
        assertNull(DiskCache.get(DiskCache.getCacheInstance(context), "page"));
        assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());

        // with external storage unmounted there is no external cache dir; the rest is still cleared
        assertTrue(inner.createNewFile());
        // Only getExternalCacheDir is overridden. Every other call reaches the activity context,
        // so the same internal cache dir is cleared.
        DiskCache.clearCache(new ContextWrapper(context) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        });
        assertFalse(inner.exists());
    }

    /** The version entry shows name and code; a tap opens the free edition's store page. */
    @Test
    public void versionEntryOpensStorePage() {
        ActivityController<SettingsActivity> settings = openSettings();
        Preference version = screen(settings).findPreference(KEY_VERSION);
        // The summary combines the version name with the version code in parentheses.
        assertEquals("Version 1.0 (1)", version.getSummary().toString());
        assertTrue(version.getOnPreferenceClickListener().onPreferenceClick(version));
        // The tap starts an ACTION_VIEW intent whose data is the store page of the free package.
        Intent store = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.pelrirex.wallbase.free"),
                store.getData());
    }
}
