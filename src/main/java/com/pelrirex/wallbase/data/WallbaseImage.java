package com.pelrirex.wallbase.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrirex.wallbase.utils.Tools;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

/**
 * One wallpaper. Its plain fields let Gson write it to the cache and read it back.
 */
public class WallbaseImage implements Parcelable {

    /**
     * TAG used for logging.
     */
    private static final String TAG = "WallbaseImage";

    private int id;
    private String srcThumbnail;
    private String srcReal;
    private String[] tags;
    private String user;
    private String userUrl;
    private String category;
    private String size;
    private String resolution;

    /**
     * Parcelable CREATOR, required by the Parcelable implementation.
     */
    public static final Parcelable.Creator<WallbaseImage> CREATOR
            = new Parcelable.Creator<WallbaseImage>() {
        public WallbaseImage createFromParcel(Parcel source) {
            return new WallbaseImage(source);
        }

        public WallbaseImage[] newArray(int size) {
            return new WallbaseImage[size];
        }
    };

    /**
     * Default constructor.
     */
    public WallbaseImage() {
    }

    private WallbaseImage(Parcel in) {
        // Read order must match writeToParcel.
        id = in.readInt();
        srcThumbnail = in.readString();
        srcReal = in.readString();
        tags = in.createStringArray();
        user = in.readString();
        userUrl = in.readString();
        category = in.readString();
        size = in.readString();
        resolution = in.readString();
    }

    /**
     * Parses a Wallhaven search results page.
     *
     * @param html The HTML of the page.
     * @return One image per result, with its id, thumbnail and resolution; empty without results.
     */
    public static ArrayList<WallbaseImage> getListFromWallhavenHtml(String html) {
        ArrayList<WallbaseImage> list = new ArrayList<WallbaseImage>();
        for (Element figure : Jsoup.parse(html).select("figure.thumb")) {
            WallbaseImage image = new WallbaseImage();
            image.setId(Integer.parseInt(figure.attr("data-wallpaper-id")));
            image.setSrcThumbnail(Tools.fixUrl(figure.select("img").attr("data-src")));
            image.setResolution(figure.select("span.wall-res").text());
            list.add(image);
        }
        return list;
    }

    /**
     * Copies in each field the other image has set (non-null, or a non-zero id); the other fields
     * keep their values.
     *
     * @param other The image holding the new details.
     */
    public void merge(WallbaseImage other) {
        if (other.id != 0) {
            id = other.id;
        }
        if (other.srcThumbnail != null) {
            srcThumbnail = other.srcThumbnail;
        }
        if (other.srcReal != null) {
            srcReal = other.srcReal;
        }
        if (other.tags != null) {
            tags = other.tags;
        }
        if (other.user != null) {
            user = other.user;
        }
        if (other.userUrl != null) {
            userUrl = other.userUrl;
        }
        if (other.category != null) {
            category = other.category;
        }
        if (other.size != null) {
            size = other.size;
        }
        if (other.resolution != null) {
            resolution = other.resolution;
        }
    }

    /**
     * @return The wallpaper's id.
     */
    public int getId() {
        return id;
    }

    /**
     * @param id The wallpaper's id.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return The wallpaper's id as text.
     */
    public String getIdFull() {
        return String.valueOf(id);
    }

    /**
     * @return The thumbnail's URL.
     */
    public String getSrcThumbnail() {
        return srcThumbnail;
    }

    /**
     * @param srcThumbnail The thumbnail's URL.
     */
    public void setSrcThumbnail(String srcThumbnail) {
        this.srcThumbnail = srcThumbnail;
    }

    /**
     * @return The full image's URL.
     */
    public String getSrcReal() {
        return srcReal;
    }

    /**
     * @param srcReal The full image's URL.
     */
    public void setSrcReal(String srcReal) {
        this.srcReal = srcReal;
    }

    /**
     * @return The tags.
     */
    public String[] getTags() {
        return tags;
    }

    /**
     * @param tags The tags.
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * @return The uploader's name.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The uploader's name.
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @param userUrl The URL of the uploader's page.
     */
    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    /**
     * @return The category.
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category The category.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return The file size as the page writes it.
     */
    public String getSize() {
        return size;
    }

    /**
     * @param size The file size as the page writes it.
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * @return The resolution as the page writes it, such as "1920 x 1080".
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * @param resolution The resolution as the page writes it.
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * @return The URL of the wallpaper's Wallhaven page.
     */
    public String getUrlExternal() {
        return new WallhavenImageUrl(id).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(srcThumbnail);
        dest.writeString(srcReal);
        dest.writeStringArray(tags);
        dest.writeString(user);
        dest.writeString(userUrl);
        dest.writeString(category);
        dest.writeString(size);
        dest.writeString(resolution);
    }
}
