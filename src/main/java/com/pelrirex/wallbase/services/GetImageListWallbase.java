/*
 * Loads a list of WallbaseImage from the HTML at a URL, reading a DiskLruCache first when one is
 * given. A cache hit is decoded from JSON and returned without a network call. Otherwise the page
 * is fetched with the shared OkHttp client, parsed by WallbaseImage.getListFromWallhavenHtml, and
 * written back to the cache as JSON. Fetch and parse failures set errorCode, and thrown exceptions
 * also set exception, before the method returns null.
 */
package com.pelrirex.wallbase.services;

import android.util.Log;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GetImageListWallbase extends GetImageListTask {
	
	/**
     * TAG used for logging.
     */
    private static final String TAG = "GetImageListWallbase";

    /**
     * the Cache duration in ms
     */
    private static final long CACHE_DURATION = 24 * 60 * 60 * 1000;

    /**
     * Null when built with the one-argument constructor, which makes doInBackground skip both the
     * cache read and the cache write.
     */
    private DiskLruCache cache;

    /**
     * Default constructor.
     * @param listener The listener that will be listening to this task.
     */
    public GetImageListWallbase(ImageListLoadingListener listener) {
    	
        super(listener);
    }

    /**
     * Default constructor with disk cache.
     * @param listener The listener that will be listening to this task.
     * @param cache disk cache strategy to be used
     */
    public GetImageListWallbase(ImageListLoadingListener listener, DiskLruCache cache) {

    	super(listener);

        this.cache = cache;
    }

    @Override
    protected ArrayList<WallbaseImage> doInBackground(String... params) {

        // Stored in the inherited url field and used as both the request URL and the cache key.
        url = params[0];

        ArrayList<WallbaseImage> result = null;

        //Looking for list in cache
        if (cache != null) {
            try {
                final String returnValue = DiskCache.get(cache, url);

                if (returnValue != null) {

                    Gson gson = new Gson();

                    JsonElement jsonElement = gson.fromJson(returnValue, JsonElement.class);
                    // The anonymous TypeToken subclass keeps the generic type
                    // ArrayList<WallbaseImage>, which a plain class literal would lose to erasure.
                    Type listType = new TypeToken<ArrayList<WallbaseImage>>() {
                    }.getType();

                    result = gson.fromJson(jsonElement, listType);

                    Log.i(TAG, "Got file from cache " + url);
                    return result;
                }

            } catch (Exception e) {
                // A failed cache read is only logged; errorCode is left untouched and the task
                // falls through to the network fetch.
                Log.e(TAG, "Error when getting content from CACHE", e);
            }
        }

        Response response;

        try {
            Request request = new Request.Builder().url(url).get().build();
            response = Tools.okHttpClient.newCall(request).execute();

            Log.d(TAG, "RESPONSE" + response.toString());

            // For a non-2xx status, 404 and 503 get their own codes and every other status maps to
            // UNKNOWN. The body is closed here because it will not be read.
            if (!response.isSuccessful()) {
                switch (response.code()) {
                    case 404:
                        errorCode = ErrorCode.HTTP404;
                        break;
                    case 503:
                        errorCode = ErrorCode.HTTP503;
                        break;
                    default:
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
                response.body().close();
                return null;
            }

        } catch (Exception ex) {
            Log.e(TAG, String.format("The loading of the HTML document at %s failed.", url), ex);
            exception = ex;
            errorCode = ErrorCode.UNKNOWN;
            return null;
        }

        // Only a successful response reaches this point, since every failing path of the previous
        // try returns.
        try {
            result = WallbaseImage.getListFromWallhavenHtml(response.body().string());
        } catch (Exception ex) {
            Log.e(TAG, String.format("The building of WallbaseImage list at %s failed.", url), ex);
            exception = ex;
            errorCode = ErrorCode.UNKNOWN;
            return null;
        }

        //Saving list to cache
        if (cache != null && result != null) {

            try {

                Gson gson = new Gson();
                // The expiry is an absolute time: 24*60*60*1000 = 86,400,000 ms, or one day, after
                // now.
                DiskCache.set(cache, url, gson.toJson(result), System.currentTimeMillis() + CACHE_DURATION);
                Log.d(TAG, "Added file to cache " + url);
            } catch (Exception e) {
                // A failed cache write is only logged; the parsed list is still returned.
                Log.e(TAG, "Error when writing to cache", e);
            }
        }

        return result;
    }
}
