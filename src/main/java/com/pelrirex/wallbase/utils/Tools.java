package com.pelrirex.wallbase.utils;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import com.squareup.okhttp.OkHttpClient;

import java.security.MessageDigest;

/**
 * Shared tools.
 */
public class Tools {

  private static final String TAG = "Tools";

  /** Whether this build is the free edition. */
  private static final boolean BUILD_FREE = true;

  /** The HTTP client the services share. */
  public static final OkHttpClient okHttpClient = new OkHttpClient();

  /**
   * Makes a protocol-relative URL (//host/path), as the site writes them, absolute with http:.
   * 
   * @param url the URL as written in the page
   * @return the absolute URL; an absolute URL is returned as it is
   */
  public static String fixUrl(String url) {
    if (url.startsWith("//")) {
      return "http:" + url;
    }
    return url;
  }

  /**
   * Hashes a text with SHA-1.
   * 
   * @param text the text, hashed as UTF-8
   * @return the hash as 40 lower-case hex digits, or null if it could not be computed
   */
  public static String toSHA1(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      Log.e(TAG, "SHA-1 hashing failed.", e);
      return null;
    }
  }

  /**
   * Converts dp to pixels for the display.
   * 
   * @param context the context whose display is used
   * @param dp the length in dp
   * @return the length in whole pixels
   */
  public static int getPixelsFromDp(Context context, float dp) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        context.getResources().getDisplayMetrics()));
  }

  /**
   * Tells whether this build is the free edition.
   * 
   * @return true, as nothing marks this build paid
   */
  public static boolean isBuildFree() {
    return BUILD_FREE;
  }

}
