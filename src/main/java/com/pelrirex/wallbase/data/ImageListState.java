package com.pelrirex.wallbase.data;

import java.util.ArrayList;

/**
 * The state of an image list: its items, the page reached, the selected position, the URL its
 * pages come from and whether they are read through the cache.
 */
public class ImageListState {

    private static final String TAG = "ImageListState";

    private ArrayList<WallbaseImage> list;
    private int currentPage;
    private int position;
    private WallhavenPageUrl imageListUrl;
    private boolean useCache;

    /**
     * Default constructor.
     *
     * @param list         The images loaded so far.
     * @param currentPage  The page to load next.
     * @param position     The selected position in the list.
     * @param imageListUrl The URL the pages are loaded from.
     * @param useCache     Whether the pages are read through the cache.
     */
    public ImageListState(ArrayList<WallbaseImage> list, int currentPage, int position, WallhavenPageUrl imageListUrl, boolean useCache) {
        this.list = list;
        this.currentPage = currentPage;
        this.position = position;
        this.imageListUrl = imageListUrl;
        this.useCache = useCache;
    }

    /**
     * @return The images loaded so far.
     */
    public ArrayList<WallbaseImage> getList() {
        return list;
    }

    /**
     * @return The page to load next.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * @return The selected position in the list.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return The URL the pages are loaded from.
     */
    public WallhavenPageUrl getImageListUrl() {
        return imageListUrl;
    }

    /**
     * @return Whether the pages are read through the cache.
     */
    public boolean isUseCache() {
        return useCache;
    }
}
