package com.pelrirex.wallbase.data;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pelrirex.wallbase.R;

/**
 * The sections of the app, in the order of Home's drawer. toString() is the constant name, which
 * fragment tags and saved states use.
 */
public enum WallbaseSection {
    TOPLIST(R.string.section_toplist, R.color.hexagon_red, R.color.hexagon_red_dark),
    LATEST(R.string.section_latest, R.color.hexagon_green, R.color.hexagon_green_dark),
    RANDOM(R.string.section_random, R.color.hexagon_blue, R.color.hexagon_blue_dark),
    SEARCH(R.string.section_search, R.color.hexagon_orange, R.color.hexagon_orange_dark);

    private final int titleResId;
    private final int colorResId;
    private final int darkColorResId;

    WallbaseSection(int titleResId, int colorResId, int darkColorResId) {
        this.titleResId = titleResId;
        this.colorResId = colorResId;
        this.darkColorResId = darkColorResId;
    }

    /**
     * @return The section's row in Home's drawer, from 0 for TOPLIST to 3 for SEARCH.
     */
    public int getPosition() {
        return ordinal();
    }

    /**
     * @param context The context to read the resources from.
     * @param section The section.
     * @return The section's title.
     */
    public static String getTitleFromWallbaseSection(Context context, WallbaseSection section) {
        return context.getString(section.titleResId);
    }

    /**
     * @param context The context to read the resources from.
     * @param section The section.
     * @return A drawable of the section's color.
     */
    public static Drawable getColorFromWallbaseSection(Context context, WallbaseSection section) {
        return new ColorDrawable(context.getResources().getColor(section.colorResId));
    }

    /**
     * @param context The context to read the resources from.
     * @param section The section.
     * @return The ARGB value of the section's darker color, for the status bar.
     */
    public static int getDarkColorResourceFromWallbaseSection(Context context, WallbaseSection section) {
        return context.getResources().getColor(section.darkColorResId);
    }
}
