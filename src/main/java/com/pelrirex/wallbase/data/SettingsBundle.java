package com.pelrirex.wallbase.data;

/**
 * The user's settings as read from the preferences at one moment.
 */
public class SettingsBundle {

    private static final String TAG = "SettingsBundle";

    private String thumbnailSize;
    private boolean puritySFW;
    private boolean puritySketchy;
    private boolean categoryWG;
    private boolean categoryW;
    private boolean categoryHR;
    private WallhavenPageUrl.WallhavenResolution resolution;
    private WallhavenPageUrl.WallhavenRatio ratio;
    private boolean automaticDownload;

    /**
     * Default constructor.
     *
     * @param thumbnailSize     The thumbnail size in dp, as stored.
     * @param puritySFW         Whether SFW images are shown.
     * @param puritySketchy     Whether sketchy images are shown.
     * @param categoryWG        Whether the WG category is shown.
     * @param categoryW         Whether the W category is shown.
     * @param categoryHR        Whether the HR category is shown.
     * @param resolution        The resolution searched for.
     * @param ratio             The aspect ratio searched for.
     * @param automaticDownload Whether an image set as wallpaper is kept in the album afterwards.
     */
    public SettingsBundle(String thumbnailSize, boolean puritySFW, boolean puritySketchy, boolean categoryWG, boolean categoryW, boolean categoryHR, WallhavenPageUrl.WallhavenResolution resolution, WallhavenPageUrl.WallhavenRatio ratio, boolean automaticDownload) {
        this.thumbnailSize = thumbnailSize;
        this.puritySFW = puritySFW;
        this.puritySketchy = puritySketchy;
        this.categoryWG = categoryWG;
        this.categoryW = categoryW;
        this.categoryHR = categoryHR;
        this.resolution = resolution;
        this.ratio = ratio;
        this.automaticDownload = automaticDownload;
    }

    /**
     * @return Whether SFW images are shown.
     */
    public boolean isPuritySFW() {
        return puritySFW;
    }

    /**
     * @return Whether sketchy images are shown.
     */
    public boolean isPuritySketchy() {
        return puritySketchy;
    }

    /**
     * @return Whether the WG category is shown.
     */
    public boolean isCategoryWG() {
        return categoryWG;
    }

    /**
     * @return Whether the W category is shown.
     */
    public boolean isCategoryW() {
        return categoryW;
    }

    /**
     * @return Whether the HR category is shown.
     */
    public boolean isCategoryHR() {
        return categoryHR;
    }

    /**
     * @return The resolution searched for.
     */
    public WallhavenPageUrl.WallhavenResolution getResolution() {
        return resolution;
    }

    /**
     * @return The aspect ratio searched for.
     */
    public WallhavenPageUrl.WallhavenRatio getRatio() {
        return ratio;
    }

    /**
     * @return Whether an image set as wallpaper is kept in the album afterwards.
     */
    public boolean isAutomaticDownload() {
        return automaticDownload;
    }

    /**
     * Tells whether the result pages differ between these settings and the other ones: purity,
     * categories, resolution or ratio changed. Thumbnail size and automatic download don't count.
     *
     * @param other The settings to compare with.
     * @return True when the image lists must be reloaded.
     */
    public boolean needsRefreshComparedTo(SettingsBundle other) {
        return puritySFW != other.puritySFW
                || puritySketchy != other.puritySketchy
                || categoryWG != other.categoryWG
                || categoryW != other.categoryW
                || categoryHR != other.categoryHR
                || resolution != other.resolution
                || ratio != other.ratio;
    }
}
