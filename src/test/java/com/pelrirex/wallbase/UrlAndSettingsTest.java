/*
 * Checks how WallhavenPageUrl writes its search query and comes back from a Parcel. It also checks
 * how SettingsTools turns the default shared preferences into that URL, a thumbnail size, and a
 * SettingsBundle whose needsRefreshComparedTo tells when a reload is due. Tests store preferences
 * with commit, which writes synchronously, and then rebuild from the context, so each assertion
 * sees what was just stored.
 */
package com.pelrirex.wallbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.pelrirex.wallbase.data.SettingsBundle;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenOrder;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenRatio;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenResolution;
import com.pelrirex.wallbase.data.WallhavenPageUrl.WallhavenSorting;
import com.pelrirex.wallbase.utils.SettingsTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlAndSettingsTest extends AppTest {

    private static final String SEARCH = "http://alpha.wallhaven.cc/search?";
    /**
     * Query of a new URL and of the default settings: all three categories, SFW purity only,
     * newest first, page 1.
     */
    private static final String DEFAULT_QUERY =
            "categories=111&purity=100&sorting=date_added&order=desc&page=1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Every field is set away from its default, so a toString or parcel round trip that drops any
     * of them shows in the text.
     */
    private static WallhavenPageUrl fullUrl() {
        WallhavenPageUrl url = new WallhavenPageUrl();
        url.setCategories("101");
        url.setPurity("110");
        url.setSorting(WallhavenSorting.VIEWS);
        url.setOrder(WallhavenOrder.ASC);
        url.setPage(3);
        url.setResolution(WallhavenResolution.RES_1920_1080);
        url.setRatio(WallhavenRatio.RAT_16_9);
        url.setQuery("night city");
        return url;
    }

    /** The five base parameters are always written; "all" and an empty query are left out. */
    @Test
    public void pageUrlWritesItsQuery() {
        WallhavenPageUrl url = new WallhavenPageUrl();
        // An empty query adds no q parameter.
        url.setQuery("");
        assertEquals(SEARCH + DEFAULT_QUERY, url.toString());
        // Optional parameters follow the five base ones in the order resolutions, ratios, q. The
        // space in "night city" is written as %20.
        assertEquals(SEARCH + "categories=101&purity=110&sorting=views&order=asc&page=3"
                + "&resolutions=1920x1080&ratios=16x9&q=night%20city", fullUrl().toString());
    }

    /** A URL read back from a parcel writes the same query, enums included. */
    @Test
    public void pageUrlSurvivesParcel() {
        WallhavenPageUrl url = fullUrl();
        Parcel parcel = Parcel.obtain();
        url.writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began. createFromParcel must read fields in the
        // order writeToParcel wrote them.
        parcel.setDataPosition(0);
        WallhavenPageUrl copy = (WallhavenPageUrl) WallhavenPageUrl.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(url.toString(), copy.toString());
    }

    /** The search URL takes purity (SFW, sketchy, 0), categories (WG, W, HR), resolution and ratio from the settings. */
    @Test
    public void urlFollowsStoredSettings() {
        assertEquals(SEARCH + DEFAULT_QUERY, SettingsTools.buildWallhavenUrlFromSettings(context).toString());
        // Each flag gives one digit. Purity is sfw, sketchy, then a fixed 0; categories are wg, w,
        // hr. Here sfw and sketchy on give 110, and only wg on gives 100.
        prefs.edit().putBoolean("pref_key_sfw", true).putBoolean("pref_key_sketchy", true)
                .putBoolean("pref_key_category_wg", true).putBoolean("pref_key_category_w", false)
                .putBoolean("pref_key_category_hr", false).putString("pref_key_resolution", "1920x1080")
                .putString("pref_key_ratio", "16x9").commit();
        assertEquals(SEARCH + "categories=100&purity=110&sorting=date_added&order=desc&page=1"
                + "&resolutions=1920x1080&ratios=16x9",
                SettingsTools.buildWallhavenUrlFromSettings(context).toString());
        // With sfw now off and sketchy still on, purity is 010. "all" for resolution and ratio
        // drops both parameters.
        prefs.edit().putBoolean("pref_key_sfw", false).putBoolean("pref_key_category_wg", false)
                .putBoolean("pref_key_category_w", true).putString("pref_key_resolution", "all")
                .putString("pref_key_ratio", "all").commit();
        assertEquals(SEARCH + "categories=010&purity=010&sorting=date_added&order=desc&page=1",
                SettingsTools.buildWallhavenUrlFromSettings(context).toString());
    }

    /** The stored thumbnail size is used when it parses, else the default 150. */
    @Test
    public void thumbnailSizeFallsBackToDefault() {
        // With nothing stored, the size is 150.
        assertEquals(150f, SettingsTools.getThumbnailSize(context), 0f);
        prefs.edit().putString("pref_key_thumbnail_size", "200").commit();
        assertEquals(200f, SettingsTools.getThumbnailSize(context), 0f);
        // Text that doesn't parse falls back to 150 instead of failing.
        prefs.edit().putString("pref_key_thumbnail_size", "big").commit();
        assertEquals(150f, SettingsTools.getThumbnailSize(context), 0f);
    }

    /** Purity, category, resolution and ratio changes call for a reload; thumbnail size and download-when-set don't. */
    @Test
    public void onlySearchSettingsNeedRefresh() {
        // Bundle of the default settings that later bundles are compared with.
        SettingsBundle before = SettingsTools.getCurrentSettings(context);
        prefs.edit().putString("pref_key_thumbnail_size", "200")
                .putBoolean("pref_key_download_when_set", true).commit();
        assertFalse(SettingsTools.getCurrentSettings(context).needsRefreshComparedTo(before));
        String[] keys = {"pref_key_sfw", "pref_key_sketchy", "pref_key_category_wg",
                "pref_key_category_w", "pref_key_category_hr", "pref_key_resolution", "pref_key_ratio"};
        // Defaults of the first five keys, in the same order. The loop stores the opposite of
        // each, and it gives the two string keys a concrete value.
        boolean[] defaults = {true, false, true, true, true};
        for (int i = 0; i < keys.length; i++) {
            if (i < defaults.length) {
                prefs.edit().putBoolean(keys[i], !defaults[i]).commit();
            } else {
                // i == 5 is pref_key_resolution and i == 6 is pref_key_ratio.
                prefs.edit().putString(keys[i], i == 5 ? "1920x1080" : "16x9").commit();
            }
            assertTrue(keys[i], SettingsTools.getCurrentSettings(context).needsRefreshComparedTo(before));
            // Removing the key before the next one changes means each assertion is about one
            // setting alone.
            prefs.edit().remove(keys[i]).commit();
        }
    }
}
