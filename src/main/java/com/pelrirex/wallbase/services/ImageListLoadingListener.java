package com.pelrirex.wallbase.services;

import com.pelrirex.wallbase.data.WallbaseImage;

import java.util.ArrayList;

/**
 * Loading listener for tasks that produce a list of images.
 */
public interface ImageListLoadingListener extends AbstractLoadingListener {

    /**
     * This event will be called when the loading is complete.
     * @param listWallbaseImages A list of scraped Wallhaven images.
     */
    void onLoadingComplete(ArrayList<WallbaseImage> listWallbaseImages);
}
