/*
 * Reads the user's preferences from the default SharedPreferences, falling back to app resource
 * defaults for any missing key, and turns them into a SettingsBundle or a WallhavenPageUrl.
 * buildWallhavenUrlFromSettings takes its values from getCurrentSettings and encodes the boolean
 * flags as strings of "0" and "1" digits. getThumbnailSize reads the thumbnail key on its own and
 * parses it to a float.
 */
package com.pelrirex.wallbase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.SettingsBundle;
import com.pelrirex.wallbase.data.WallhavenPageUrl;

public class SettingsTools {

  public static WallhavenPageUrl buildWallhavenUrlFromSettings(Context context) {
      SettingsBundle currentSettings = SettingsTools.getCurrentSettings(context);

      String stringPuritySFW = "0";
      if (currentSettings.isPuritySFW())
          stringPuritySFW = "1";
      
      String stringPuritySketchy = "0";
      if (currentSettings.isPuritySketchy())
          stringPuritySketchy = "1";

      // Purity is three digits in the order SFW, sketchy, then a third that is always "0"; for
      // example, SFW on and sketchy off gives "100".
      String stringPurity = stringPuritySFW + stringPuritySketchy + "0";

      String stringCategoryWG = "0";
      if (currentSettings.isCategoryWG())
          stringCategoryWG = "1";
      String stringCategoryW = "0";
      if (currentSettings.isCategoryW())
          stringCategoryW = "1";
      String stringCategoryHR = "0";
      if (currentSettings.isCategoryHR())
          stringCategoryHR = "1";

      // Category digits go in the order WG, W, HR, so enabling only W and HR gives "011".
      String stringCategory = stringCategoryWG + stringCategoryW + stringCategoryHR;

      WallhavenPageUrl buildedUrl = new WallhavenPageUrl();

      buildedUrl.setPurity(stringPurity);
      buildedUrl.setCategories(stringCategory);
      // Resolution and ratio are passed through as the enum values that getCurrentSettings already
      // parsed.
      buildedUrl.setResolution(currentSettings.getResolution());
      buildedUrl.setRatio(currentSettings.getRatio());

      return buildedUrl;
  }

  public static float getThumbnailSize(final Context context) {
    final SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);

    final String thumbnailSize = prefs.getString("pref_key_thumbnail_size",
        context.getString(R.string.default_setting_thumbnail_size));

    try {
      // A stored value that is not numeric makes Float.valueOf throw, and the resource default is
      // then parsed as an Integer and widened to float. That default must therefore be an integer
      // string, or the fallback throws too.
      return Float.valueOf(thumbnailSize);
    } catch (Exception e) {
      return Integer.valueOf(context
          .getString(R.string.default_setting_thumbnail_size));
    }
  }

  public static SettingsBundle getCurrentSettings(final Context context) {
    final SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(context);

    // The arguments are positional, so their order must match the SettingsBundle constructor. The
    // thumbnail size stays a raw string here, while resolution and ratio are converted with
    // fromString.
    return new SettingsBundle(prefs.getString("pref_key_thumbnail_size", context.getString(R.string.default_setting_thumbnail_size)),
            prefs.getBoolean("pref_key_sfw", context.getResources().getBoolean(R.bool.default_setting_sfw)),
            prefs.getBoolean("pref_key_sketchy", context.getResources().getBoolean(R.bool.default_setting_sketchy)),
            prefs.getBoolean("pref_key_category_wg", context.getResources().getBoolean(R.bool.default_setting_category_wg)),
            prefs.getBoolean("pref_key_category_w", context.getResources().getBoolean(R.bool.default_setting_category_w)),
            prefs.getBoolean("pref_key_category_hr", context.getResources().getBoolean(R.bool.default_setting_category_hr)),
            WallhavenPageUrl.WallhavenResolution.fromString(prefs.getString("pref_key_resolution", context.getResources().getString(R.string.default_setting_resolution))),
            WallhavenPageUrl.WallhavenRatio.fromString(prefs.getString("pref_key_ratio", context.getResources().getString(R.string.default_setting_ratio))),
            prefs.getBoolean("pref_key_download_when_set", context.getResources().getBoolean(R.bool.default_setting_download_when_set)));
  }

  
}
