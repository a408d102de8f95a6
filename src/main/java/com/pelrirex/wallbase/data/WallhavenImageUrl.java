package com.pelrirex.wallbase.data;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The WallhavenImageUrl class describes the URL of a single wallpaper's Wallhaven page.
 */
public class WallhavenImageUrl {

    /**
     * TAG used for logging.
     */
    private static final String TAG = "WallhavenImageUrl";

    /**
     * The path to a wallpaper page, followed by its id.
     */
    private static final String WALLHAVEN_PATH = "/wallpaper/";

    /**
     * The wallpaper's id.
     */
    private int id;

    /**
     * Default constructor.
     *
     * @param id The wallpaper's id.
     */
    public WallhavenImageUrl(int id) {
        this.id = id;
    }

    /**
     * Returns the URL of the wallpaper's page, such as http://alpha.wallhaven.cc/wallpaper/42.
     *
     * @return The URL of the page, or null if it cannot be built.
     */
    @Override
    public String toString() {
        try {
            return new URI(WallhavenPageUrl.PROTOCOL, null, WallhavenPageUrl.WALLHAVEN_HOST, -1, WALLHAVEN_PATH + id, null, null).toString();
        } catch (URISyntaxException e) {
            Log.e(TAG, "Incorrect URL format.", e);
            return null;
        }
    }
}
