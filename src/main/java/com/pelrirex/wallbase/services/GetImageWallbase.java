/*
 * Supplies GetImage's abstract step: it fetches one Wallhaven wallpaper page with the shared
 * OkHttp client and parses it with Jsoup. The image source, tags, uploader, category, size and
 * resolution are copied into a new WallbaseImage. GetImage.doInBackground calls it on the
 * background thread, and the errorCode and exception it sets decide whether onPostExecute reports
 * failure or completion. A failed fetch, or a page without a #wallpaper element, sets UNKNOWN and
 * returns null.
 */
package com.pelrirex.wallbase.services;

import android.util.Log;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.utils.Tools;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class is an AsyncTask that will retrieve the details of a single image from its Wallhaven page and return them to its parent through the {@link ImageLoadingListener}.
 */
public class GetImageWallbase extends GetImage {

    /**
     * TAG used for logging.
     */
    private static final String TAG = "GetImageWallbase";

    /**
     * Default constructor.
     *
     * @param listener The listener that will be listening to this task.
     */
    public GetImageWallbase(ImageLoadingListener listener) {
        super(listener);
    }

    /**
     * Default constructor with disk cache.
     *
     * @param listener The listener that will be listening to this task.
     * @param cache    disk cache strategy to be used
     */
    public GetImageWallbase(ImageLoadingListener listener, DiskLruCache cache) {

        super(listener, cache);
    }

    @Override
    protected WallbaseImage getImageFromUrl(String url) {

        WallbaseImage wallbase = new WallbaseImage();

        Document doc;

        try {
            Request request = new Request.Builder().url(url).get().build();
            Response response = Tools.okHttpClient.newCall(request).execute();
            // An unsuccessful response has its body closed unread and counts as UNKNOWN; no
            // exception is recorded for it.
            if (response.isSuccessful()) {
                doc = Jsoup.parse(response.body().string());
            } else {
                Log.d(TAG, "Response is unsuccessful " + response.toString());
                response.body().close();
                errorCode = ErrorCode.UNKNOWN;
                return null;
            }

            if (doc == null) {
                return null;
            }
        } catch (Exception ex) {
            // Network and read errors land here, and the exception is kept for onLoadingFailed.
            errorCode = ErrorCode.UNKNOWN;
            exception = ex;
            Log.e(TAG, String.format("Error when trying to get %s page's HTML code.", url));
            return null;
        }

        Elements images = doc.select("#wallpaper");
        // The #wallpaper element marks a usable page; without it the page counts as a failed parse
        // and no other field is read.
        if (images.size() > 0) {

            Element image = images.first();
            if (image != null) {
                String imgSrc = image.attr("src");
                // This value is also what GetImage stores in its disk cache under the page URL.
                wallbase.setSrcReal(Tools.fixUrl(imgSrc));
            }

            /// tags
            wallbase.setTags(new String[0]);
            // Tags default to an empty array. Each matching .tagname contributes its text, so two
            // tags give a two-element array in page order.
            Elements tagNames = doc.select("#tags li.tag .tagname");
            if (tagNames != null && tagNames.size() > 0) {
                ArrayList<String> tags = new ArrayList<String>();
                for (Element tagName : tagNames) {
                    tags.add(tagName.text());
                }
                wallbase.setTags(tags.toArray(new String[tags.size()]));
            }

            /// user, category, size
            Elements info = doc.select("#showcase-sidebar dd");
            if (info != null) {
                // The sidebar dd entries are read by position: 0 is the user, 1 the category and 2
                // the size. With only two entries, size is left unset.
                int count = info.size();
                if (count > 0) {
                    Element user = info.get(0);
                    if (user != null) {
                        wallbase.setUser(user.text());
                        Element userLink = user.select("a").first();
                        if (userLink != null) {
                            // The href is stored as it stands, without Tools.fixUrl.
                            wallbase.setUserUrl(userLink.attr("href"));
                        }
                    }
                }

                if (count > 1) {
                    wallbase.setCategory(info.get(1).text());
                }
                if (count > 2) {
                    wallbase.setSize(info.get(2).text());
                }
            }

            /// resolution
            Elements resEle = doc.select(".showcase-resolution");
            if (resEle != null && resEle.size() > 0) {
                Element resEl = resEle.first();
                // Only the first .showcase-resolution element is used, and only its text.
                wallbase.setResolution(resEl.text());
            }
        } else {
            Log.e(TAG, "The parsing of the HTML document failed. $('#wallpaper') is empty.");
            errorCode = ErrorCode.UNKNOWN;
            return null;
        }


        return wallbase;
    }

}
