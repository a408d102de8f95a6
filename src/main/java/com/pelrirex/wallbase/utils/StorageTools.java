package com.pelrirex.wallbase.utils;

import android.os.Environment;

import java.io.File;

/**
 * Storage tools.
 */
public class StorageTools {

  private static final String TAG = "StorageTools";

  /** Name of the album. */
  public static final String ALBUM_NAME = "Wallbase";

  /**
   * Check if external storage is writable.
   * 
   * @return writable status
   */
  public static boolean isExternalStorageWritable() {
    boolean mExternalStorageAvailable;
    boolean mExternalStorageWriteable;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we
      // need
      // to know is we can neither read nor write
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }
    // Only MEDIA_MOUNTED yields true; a read-only mount counts as not writable.
    return (mExternalStorageAvailable) && (mExternalStorageWriteable);
  }

  /**
   * Gets album storage dir.
   * 
   * @return the album storage dir
   */
  public static File getAlbumStorageDir() {
    // Get the directory for the user's public pictures directory.
    File file = null;

    File path = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES);
    // The album folder sits under the shared public Pictures directory.
    file = new File(path, ALBUM_NAME);
    // mkdirs returns false both when the directory already exists and when creation fails, so the
    // result is ignored and the returned File may not exist.
    file.mkdirs();

    return file;
  }

}
