package com.pelrirex.wallbase.services;

import android.os.AsyncTask;
import android.util.Log;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.utils.DiskCache;
import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Loads one image's details on a background thread and reports the result to an
 * ImageLoadingListener on the UI thread. Subclasses supply the page parsing.
 */
public abstract class GetImage extends AsyncTask<String, Void, WallbaseImage> {

    /**
     * TAG used for logging.
     */
    private static final String TAG = "GetImageListTask";

    protected String url;
    /**
     * No-op listener, so the callbacks below cannot hit a null listener when the no-argument
     * constructor is used.
     */
    protected ImageLoadingListener listener = new ImageLoadingListener() {
        @Override
        public void onLoadingComplete(WallbaseImage image) {

        }

        @Override
        public void onLoadingStarted(String url) {

        }

        @Override
        public void onLoadingFailed(ErrorCode errorCode, Throwable thrown) {

        }

        @Override
        public void onLoadingCancelled() {

        }
    };

    private DiskLruCache cache;

    protected ErrorCode errorCode;
    protected Throwable exception;

    /**
     * Keeps the no-op listener and leaves errorCode null, unlike the listener constructors, which
     * set NO_ERROR.
     */
    public GetImage() {
    }

    /**
     * Default constructor.
     *
     * @param listener The listener that will be listening to this task.
     */
    public GetImage(ImageLoadingListener listener) {
        this.listener = listener;
        this.errorCode = ErrorCode.NO_ERROR;
    }

    /**
     * Default constructor with disk cache.
     *
     * @param listener The listener that will be listening to this task.
     * @param cache    disk cache strategy to be used
     */
    public GetImage(ImageLoadingListener listener, DiskLruCache cache) {
        this(listener);

        this.cache = cache;
    }

    @Override
    protected WallbaseImage doInBackground(String... params) {

        final String url = params[0];

        // The cache is keyed by the page URL and stores only the real image source. Any cache
        // exception is logged, and the page fetch below still runs.
        if (cache != null) {
            try {
                final String returnValue = DiskCache.get(cache, url);

                if (returnValue != null) {
                    WallbaseImage img = new WallbaseImage();
                    img.setSrcReal(returnValue);
                } else {
                    WallbaseImage img = getImageFromUrl(url);
                    // A failed fetch on a cache miss ends the task here with UNKNOWN, overwriting
                    // any code set by getImageFromUrl.
                    if (img == null) {
                        this.errorCode = ErrorCode.UNKNOWN;
                        return null;
                    }
                    DiskCache.set(cache, url, img.getSrcReal());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when getting content from CACHE", e);
            }
        }

        // The full image details are always loaded from the page
        return getImageFromUrl(url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Listeners do not use the URL argument, so an empty string is passed.
        listener.onLoadingStarted("");
    }

    @Override
    protected void onPostExecute(WallbaseImage wallbaseImage) {
        super.onPostExecute(wallbaseImage);
        if (this.errorCode != ErrorCode.NO_ERROR) {
            listener.onLoadingFailed(this.errorCode, this.exception);
        } else {
            listener.onLoadingComplete(wallbaseImage);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onLoadingCancelled();
    }

    /**
     * Parse the HTML Wallhaven page and create a WallbaseImage instance.
     *
     * @param url The URL of the page to be parsed.
     */
    protected abstract WallbaseImage getImageFromUrl(String url);
}
