package com.pelrirex.wallbase.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The WallhavenPageUrl class describes the URL of a Wallhaven page according to its search engine's criteria.
 */
public class WallhavenPageUrl implements Parcelable {

    /**
     * The number of items displayed per page.
     */
    public static final int ITEMS_PER_PAGE = 24;

    /**
     * TAG used for logging.
     */
    private static final String TAG = "WallhavenPageUrl";

    /**
     * The page's scheme name.
     */
    static final String PROTOCOL = "http";

    /**
     * The host's page name.
     */
    static final String WALLHAVEN_HOST = "alpha.wallhaven.cc";

    /**
     * The path to the Wallhaven search page.
     */
    private static final String WALLHAVEN_PATH = "/search";

    /**
     * The sorting method.
     */
    private WallhavenSorting sorting;

    /**
     * The sorting order.
     */
    private WallhavenOrder order;

    /**
     * The category test string (binary).
     */
    private String categories;

    /**
     * The purity test string.
     */
    private String purity;

    /**
     * The page number.
     */
    private int page;

    /**
     * The image resolution.
     */
    private WallhavenResolution resolution;

    /**
     * The image aspect ratio.
     */
    private WallhavenRatio ratio;

    /**
     * The search query.
     */
    private String query;

    /**
     * Parcelable CREATOR, required by Parceable implementation
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        // Rebuilds through the Parcel constructor, so that constructor must read fields in exactly
        // the order writeToParcel writes them.
        public WallhavenPageUrl createFromParcel(Parcel source) {
            return new WallhavenPageUrl(source);
        }

        public WallhavenPageUrl[] newArray(int size) {
            return new WallhavenPageUrl[size];
        }
    };

    /**
     * Acceptable values for the resolution URL formatting.
     */
    public enum WallhavenResolution {
        /**
         * Represents all available resolutions.
         */
        RES_ALL("all"),
        RES_1024_768("1024x768"),
        RES_1280_800("1280x800"),
        RES_1366_768("1366x768"),
        RES_1280_960("1280x960"),
        RES_1440_900("1440x900"),
        RES_1600_900("1600x900"),
        RES_1280_1024("1280x1024"),
        RES_1600_1200("1600x1200"),
        RES_1680_1050("1680x1050"),
        RES_1920_1080("1920x1080"),
        RES_1920_1200("1920x1200"),
        RES_2560_1440("2560x1440"),
        RES_2560_1600("2560x1600"),
        RES_3840_1080("3840x1080"),
        RES_5760_1080("5760x1080"),
        RES_3840_2160("3840x2160");

        private String urlString;

        WallhavenResolution(String s) {
            urlString = s;
        }

        /**
         * Matches the URL string case-insensitively. Null or an unknown value falls back to
         * RES_ALL rather than throwing.
         */
        public static WallhavenResolution fromString(String s) {
            if (s != null) {
                for (WallhavenResolution v : values()) {
                    if (s.equalsIgnoreCase(v.urlString)) {
                        return v;
                    }
                }
            }
            return RES_ALL;
        }
    }

    /**
     * Acceptable values for the aspect ratio URL formatting.
     */
    public enum WallhavenRatio {
        /**
         * Represents all possible ratios.
         */
        RAT_ALL("all"),
        /**
         * Represents all ratios that describe a landscape resolution.
         */
        RAT_LANDSCAPE("32x24,32x23,32x22,32x21,32x20,32x19,32x18,32x17,32x16,32x15,32x14,32x13,32x12,32x9,48x9"),
        /**
         * Represents all ratios that describe a portrait resolution.
         */
        RAT_PORTRAIT("24x32,23x32,22x32,21x32,20x32,19x32,18x32,17x32,16x32,15x32,14x32,13x32,12x32"),
        RAT_4_3("4x3"),
        RAT_5_4("5x4"),
        RAT_16_9("16x9"),
        RAT_16_10("16x10"),
        RAT_32_9("32x9"),
        RAT_48_9("48x9");

        private String urlString;

        WallhavenRatio(String s) {
            urlString = s;
        }

        /**
         * Only the whole URL string matches, so "32x9" resolves to RAT_32_9 and never to
         * RAT_LANDSCAPE. Null or no match gives RAT_ALL.
         */
        public static WallhavenRatio fromString(String s) {
            if (s != null) {
                for (WallhavenRatio v : values()) {
                    if (s.equalsIgnoreCase(v.urlString)) {
                        return v;
                    }
                }
            }
            return RAT_ALL;
        }
    }

    /**
     * Acceptable values for the order URL formatting.
     */
    public enum WallhavenOrder {

        ASC("asc"), DESC("desc");

        private String urlString;

        WallhavenOrder(String s) {
            urlString = s;
        }

        /**
         * Null or an unknown value gives DESC.
         */
        public static WallhavenOrder fromString(String s) {
            if (s != null) {
                for (WallhavenOrder v : values()) {
                    if (s.equalsIgnoreCase(v.urlString)) {
                        return v;
                    }
                }
            }
            return DESC;
        }
    }

    /**
     * Acceptable values for the sorting method URL formatting.
     */
    public enum WallhavenSorting {
        /**
         * Represents a randomly ordered list.
         */
        RANDOM("random"),
        /**
         * Represents a list ordered by adding date.
         */
        DATE_ADDED("date_added"),
        /**
         * Represents an ordered list by relevance.
         */
        RELEVANCE("relevance"),
        /**
         * Represents an ordered list by the number of views.
         */
        VIEWS("views"),
        FAVORITES("favorites");

        private String urlString;

        WallhavenSorting(String s) {
            urlString = s;
        }

        /**
         * Null or an unknown value gives VIEWS, not the DATE_ADDED default set by the constructor.
         */
        public static WallhavenSorting fromString(String s) {
            if (s != null) {
                for (WallhavenSorting v : values()) {
                    if (s.equalsIgnoreCase(v.urlString)) {
                        return v;
                    }
                }
            }
            return VIEWS;
        }
    }

    /**
     * Default constructor.
     */
    public WallhavenPageUrl() {
        sorting = WallhavenSorting.DATE_ADDED;
        order = WallhavenOrder.DESC;
        categories = "111";
        purity = "100";
        page = 1;
        resolution = WallhavenResolution.RES_ALL;
        ratio = WallhavenRatio.RAT_ALL;
    }

    /**
     * Gets serialized copies from a parcel.
     * @param in The parcel of which it is transmitted.
     */
    public WallhavenPageUrl(Parcel in) {
        // Read order must match writeToParcel: sorting, order, query, categories, purity, page,
        // resolution, ratio. Enums go through fromString, so any string it does not recognise
        // becomes that enum's fallback value.
        sorting = WallhavenSorting.fromString(in.readString());
        order = WallhavenOrder.fromString(in.readString());
        query = in.readString();
        categories = in.readString();
        purity = in.readString();
        page = in.readInt();
        resolution = WallhavenResolution.fromString(in.readString());
        ratio = WallhavenRatio.fromString(in.readString());
    }

    /**
     * Returns the URL describing this instance in a String.
     * @return The URL of the page.
     */
    @Override
    public String toString() {

        StringBuilder data = new StringBuilder();

        // These five parameters are always present. Sorting and order must be non-null here or
        // this throws a NullPointerException.
        data
                .append("categories=").append(categories)
                .append("&purity=").append(purity)
                .append("&sorting=").append(sorting.urlString)
                .append("&order=").append(order.urlString)
                .append("&page=").append(page);

        // The "all" choices are expressed by leaving the parameter out, not by sending "all".
        if (resolution != WallhavenResolution.RES_ALL) {
            data.append("&resolutions=").append(resolution.urlString);
        }
        if (ratio != WallhavenRatio.RAT_ALL) {
            data.append("&ratios=").append(ratio.urlString);
        }

        // An empty query is treated like null and adds no q parameter. It is percent-encoded, so
        // an ampersand or equals sign in the search text stays part of it.
        if (query != null && !query.isEmpty()) {
            data.append("&q=").append(Uri.encode(query));
        }

        URI uri;
        try {
            // The query is added after the URI is built, since the multi-argument URI constructor
            // would quote the percent signs of the encoded search text. Port -1 means no port is
            // written.
            uri = new URI(PROTOCOL, null, WALLHAVEN_HOST, -1, WALLHAVEN_PATH, null, null);
            return uri.toString() + "?" + data;
        } catch (URISyntaxException e) {
            // Callers receive null instead of an exception when the URI cannot be built.
            Log.e(TAG, "Incorrect URL format.", e);
            return null;
        }

    }

    /**
     * @param sorting The sorting method to be used.
     */
    public void setSorting(WallhavenSorting sorting) {
        this.sorting = sorting;
    }

    /**
     * @param order The order to be used.
     */
    public void setOrder(WallhavenOrder order) {
        this.order = order;
    }

    /**
     * @param query The search query to be used.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @param categories The category test string to be used (binary).
     */
    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * @param purity The purity test string to be used.
     */
    public void setPurity(String purity) {
        this.purity = purity;
    }

    /**
     * @param page The page number to be used.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * @return The resolution to be used.
     */
    public WallhavenResolution getResolution() {
        return resolution;
    }

    /**
     * @param resolution The resolution to be used.
     */
    public void setResolution(WallhavenResolution resolution) {
        this.resolution = resolution;
    }

    /**
     * @return The aspect ratio to be used.
     */
    public WallhavenRatio getRatio() {
        return ratio;
    }

    /**
     * @param ratio The aspect ratio to be used.
     */
    public void setRatio(WallhavenRatio ratio) {
        this.ratio = ratio;
    }

    @Override
    public int describeContents() {
        return this.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written as their URL strings, which fromString reads back.
        dest.writeString(sorting.urlString);
        dest.writeString(order.urlString);
        dest.writeString(query);
        dest.writeString(categories);
        dest.writeString(purity);
        dest.writeInt(page);
        dest.writeString(resolution.urlString);
        dest.writeString(ratio.urlString);
    }
}
