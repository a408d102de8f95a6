package com.pelrirex.wallbase;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application, which sets up the shared image loader before any activity starts.
 */
public class WallbaseApplication extends Application {

    private static final String TAG = "WallbaseApplication";

    /**
     * The size of the image loader's disk cache.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MiB

    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader creates a disk cache in any case, which the gallery reads through
        // getDiskCache(); the size bounds it, removing the least recently used files beyond it.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(DISK_CACHE_SIZE)
                .build());
        Log.d(TAG, "Image loader initialised.");
    }
}
