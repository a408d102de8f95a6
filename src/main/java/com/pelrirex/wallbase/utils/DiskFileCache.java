package com.pelrirex.wallbase.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Plain-file cache in the external cache directory, with one file per hashed key. A marker file in
 * filesDir limits size checks to about once per hour.
 */
public class DiskFileCache {

	private static final String TAG = "DiskFileCache";

	private static final long CACHE_DURATION = 30L *24 *60 *60 *1000; // 30 days in milliseconds
	private static final long MAX_TIME_INTERVAL = 1 *60 *60 *1000; // 1 hour in milliseconds
	private static final long OLD_CACHE_DELETION_INTERVAL = 1 *60 *60 *1000; // 1 hour in milliseconds

	private static final String OLD_CACHE_FILE_NAME = "oldcache";

	private static final long MAX_SIZE = 100L *1024L *1024L; // 100MiB


	public static boolean addToCache(String fileName, String fileContent, Context context) {
		if (StorageTools.isExternalStorageWritable()) {
			fileName = Tools.toSHA1(fileName);
			boolean written = false;

			File fileToWriteTo = new File(context.getApplicationContext().getExternalCacheDir(), fileName);

			if (fileToWriteTo.exists()) {
				// It shouldn't exist, but just in case, remove it and create a fresh copy.
				fileToWriteTo.delete();
			}
			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
				outputStream.write(fileContent.getBytes());
				written = true;
			} catch (Exception e) {
				Log.e(TAG, "Exception with the cache system while WRITING.", e);
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Exception while closing the input OutputStream.", e);
				}
			}

			// Delete the too old cache files if needed.
			if(doesOldCacheNeedsToBeChecked(context)) {
				long cacheSize = getCacheSize(context);
				if(cacheSize > MAX_SIZE) {
					clearTooOldCache(context);
				}
				else {
					Log.i(TAG, String.format("cacheSize is %s < %s so no need to clear it.", cacheSize, MAX_SIZE));
					// Under the limit the marker is deleted, so the next write recreates it and a
					// fresh hour starts.
					File oldCacheFile = new File(context.getApplicationContext().getFilesDir(), OLD_CACHE_FILE_NAME);
					if(oldCacheFile.exists()) {
						oldCacheFile.delete();
					}
				}
			}
			// Reflects only whether the content was written; the eviction outcome does not affect
			// it.
			return written;
		}
		return false;
	}


	public static boolean removeFromCache(String fileName, Context context) {
		if(StorageTools.isExternalStorageWritable()) {
			fileName = Tools.toSHA1(fileName);

			File fileToRemove = new File(context.getApplicationContext().getExternalCacheDir(), fileName);

			if(fileToRemove.exists()) {
				fileToRemove.delete();
				// Reports whether the file existed, not whether the delete succeeded.
				return true;
			}
		}
		return false;
	}


	public static String getFromCache(String fileName, Context context) {
		if (StorageTools.isExternalStorageWritable()) {
			fileName = Tools.toSHA1(fileName);
			File fileToReadFrom = new File(context.getApplicationContext().getExternalCacheDir(), fileName);
			// Files older than CACHE_DURATION by modification time are ignored here but not
			// deleted.
			if (fileToReadFrom.exists() &&
				fileToReadFrom.lastModified() > System.currentTimeMillis() - CACHE_DURATION) {

				BufferedReader reader = null;
				try {
					StringBuilder sb = new StringBuilder();
					reader = new BufferedReader(new FileReader(fileToReadFrom));
					char[] buffer = new char[4096];
					int read;
					// Reads characters, not lines, so line terminators come back as stored.
					while ((read = reader.read(buffer)) != -1) {
						sb.append(buffer, 0, read);
					}
					return sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "Exception with the cache system while READING.", e);
				} finally {
					try {
						if(reader != null) {
							reader.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "Exception while closing the input BufferedReader.", e);
					}
				}
			}
		}
		// null covers unwritable storage, missing or stale files, and read errors alike.
		return null;
	}


	public synchronized static void clearCache(Context context) {
		Log.i(TAG, "Cache is getting cleared...");

		if(StorageTools.isExternalStorageWritable()) {
			File cacheDir = context.getExternalCacheDir();
			File[] listFiles = cacheDir.listFiles();
			if(listFiles != null) {
				for(File f : listFiles) {
					// Only top-level files are removed; subdirectories and their contents stay.
					if(!f.isDirectory()) {
						f.delete();
					}
				}
			}

			// Removing the marker makes the next write recreate it, restarting the hour before the
			// next size check.
			File oldCacheFile = new File(context.getApplicationContext().getFilesDir(), OLD_CACHE_FILE_NAME);
			if(oldCacheFile.exists()) {
				oldCacheFile.delete();
			}
		}
	}


	/**
	 * Delete all the files that are older than the specified amount of time (in the constants).
	 * @param context
	 */
	private synchronized static boolean clearTooOldCache(Context context) {
		Log.i(TAG, "Clearing too old cache...");

		if(StorageTools.isExternalStorageWritable()) {
			File cacheDir = context.getApplicationContext().getExternalCacheDir();
			File[] listFiles = cacheDir.listFiles();
			long currentTime = System.currentTimeMillis();

			try {
				for (File f : listFiles) {
					// The one-hour cut is much shorter than the 30-day read window, so an
					// over-size cache keeps only files written in the last hour.
					if(f.isFile() && f.lastModified() < currentTime - MAX_TIME_INTERVAL) {
						f.delete();
					}
				}

				return true;
			} catch (Exception e) {
				Log.e(TAG, "Exception while deleting old cache files.", e);
			}
		}

		return false;
	}

	/**
	 * Check if the old cache needs to be checked.
	 * The marker file is created inside the filesDir folder of the app.
	 * @param context
	 * @return
	 */
	private synchronized static boolean doesOldCacheNeedsToBeChecked(Context context) {
		if(StorageTools.isExternalStorageWritable()) {
			long currentTime = System.currentTimeMillis();

			File oldCacheFile = new File(context.getApplicationContext().getFilesDir(), OLD_CACHE_FILE_NAME);
			if(oldCacheFile.exists()) {
				// If the file exists, check if it wasn't updated for more than X milliseconds. If it wasn't, then erase the file.
				if(oldCacheFile.lastModified() < currentTime - OLD_CACHE_DELETION_INTERVAL) {
					Log.i(TAG, "doesOldCacheNeedsToBeChecked return true");
					oldCacheFile.delete();
					return true;
				}
			}
			else {
				// We create the file if it's not existing.
				try {
					boolean fileCreated = oldCacheFile.createNewFile();
					Log.i(TAG, "doesOldCacheNeedsToBeChecked file doesn't exist. Created ? : "+ fileCreated +" in "+ oldCacheFile.getAbsoluteFile());
				} catch (IOException e) {
					Log.e(TAG, "Impossible to create oldcache file.", e);
				}
			}
		}

		return false;
	}

	/**
	 * Return the current size of the cache, in bytes.
	 *
	 * @param context
	 * @return
	 */
	private static long getCacheSize(Context context) {
		Log.i(TAG, "getCacheSize called.");

		long size = 0;
		if (StorageTools.isExternalStorageWritable()) {
			File cacheDir = context.getApplicationContext().getExternalCacheDir();
			// Only top-level files are counted; nested directories add nothing.
			for(File f : cacheDir.listFiles()) {
				if(!f.isFile()) {
					continue;
				}
				size += f.length();
			}
		}
		return size;
	}
}
