package com.pelrirex.wallbase.services;

import com.pelrirex.wallbase.data.WallbaseImage;

/**
 * Loading listener for tasks that produce a single image.
 */
public interface ImageLoadingListener extends AbstractLoadingListener {

    /**
     * This event will be called when the loading is complete.
     * @param wallbase A scraped Wallhaven image.
     */
    void onLoadingComplete(WallbaseImage wallbase);
}
