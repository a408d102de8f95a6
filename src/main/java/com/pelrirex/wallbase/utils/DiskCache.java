package com.pelrirex.wallbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Wrapper over DiskLruCache where each entry holds two values: index 0 is the cached string and
 * index 1 is its expiry in epoch milliseconds, written in decimal.
 */
public class DiskCache {
	
	private final static String TAG = "DiskCache";
	
	private final static long SIZE = 5 *1024 *1024; // 5MiB
	private final static long MAX_DURATION = 1471228928L; // about 17 days in milliseconds

	
	/**
	 * Return the caching instance, or null if it couldn't be opened.
	 * @param context
	 * @return
	 */
	public static DiskLruCache getCacheInstance(Context context) {
		if (context != null) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				final File diskCacheDir = new File(context.getCacheDir().getAbsolutePath() + "/disklrucache");
				// Passing versionCode as the app version makes DiskLruCache discard stored entries
				// whenever the app version changes.
				return DiskLruCache.open(diskCacheDir, pi.versionCode, 2, SIZE);
			} catch (Exception e) {
				Log.e(TAG, "Exception during cache initialization.", e);
			}
		}
		return null;
	}
	
	/**
	 * Get a cached entity based on the given key.
	 * @param cached
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public static String get(DiskLruCache cached, String key) throws IOException  {
		String result = null;
		// Keys are hashed so arbitrary strings become names DiskLruCache accepts; set uses the
		// same hash.
		DiskLruCache.Snapshot snapshot = cached.get(Tools.toSHA1(key));
		if (snapshot != null) {
			final String _expires = snapshot.getString(1);
			if (_expires != null) {
				long expires = Long.parseLong(_expires, 10);
				// An entry is served only while its expiry is strictly in the future.
				if (expires > System.currentTimeMillis()) {
					Log.d(TAG, "Cache entry used.");
					result = snapshot.getString(0);
				}
				else {
					Log.d(TAG, "Cache entry found but outdated. No cache used.");
				}
			}
			else {
				// no expiration date stored, use cache anyway
				Log.d(TAG, "Cache entry without expiration date used.");
				result = snapshot.getString(0);
			}
			
			// close the snapshot
			snapshot.close();
		}
		else {
			Log.d(TAG, "No cache entry found.");
		}
		return result;
	}
	
	/**
	 * Adds a result / data based on the given key to the cache.
	 * @param cached
	 * @param key
	 * @param result
	 * @throws IOException
	 */
	public static void set(DiskLruCache cached, String key, String result) throws IOException {
		
		set(cached, key, result, -1);
	}
	
	/**
	 * Adds a result / data based on the given key and expiration back to the cache. 
	 * @param cached
	 * @param key
	 * @param result
	 * @param expires
	 * @throws IOException
	 */
	public static void set(DiskLruCache cached, String key, String result, long expires) throws IOException {
		DiskLruCache.Editor editor = cached.edit(Tools.toSHA1(key));
		editor.set(0, result);
		// expires is an absolute timestamp, not a duration; zero or negative means now plus
		// MAX_DURATION.
		if (expires > 0) {
			editor.set(1, String.valueOf(expires));
		}
		else {
			// Index 1 is always written, because a new DiskLruCache entry needs every value set
			// before commit succeeds.
			editor.set(1, String.valueOf(System.currentTimeMillis() + MAX_DURATION));
		}
		editor.commit();
		
		Log.d(TAG, String.format("Cache entry added %s expire date.", (expires > 0 ? "with" : "without")));
	}
	
	/**
	 * Clear the whole cache.
	 * @throws IOException
	 */
	public synchronized static void clearCache(Context context) throws IOException {
		Log.i(TAG, "Cache is getting cleared...");

		File cacheDir = context.getCacheDir();
		File[] listFiles = cacheDir.listFiles();
		if(listFiles != null) {
			for(File f : listFiles) {
				delete(f);
			}
		}
		// This runs after the loop above has emptied the files; delete() then removes the
		// disklrucache directory, which the recursive delete keeps. A cache that can't be opened
		// is reported as an IOException.
		DiskLruCache cache = getCacheInstance(context);
		if (cache == null) {
			throw new IOException("The disk cache could not be opened.");
		}
		cache.delete();

		// No external cache dir while external storage is unavailable.
		File externalCacheDir = context.getExternalCacheDir();
		File[] externalCacheListFiles = externalCacheDir != null ? externalCacheDir.listFiles() : null;
		if (externalCacheListFiles != null) {
			for (File f: externalCacheListFiles) {
				delete(f);
			}
		}
	}
	
	/**
	 * Recursive delete method. Only files are deleted, directories are kept.
	 * @param f
	 */
	private static void delete(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				delete(child);
			}
		}
		else {
			f.delete();
		}
	}
}
