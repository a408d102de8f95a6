/*
 * Runs the two network tasks, one that turns a search page into a list of images and one that
 * loads a single wallpaper's details, against HTTP responses served through AppTest. It checks
 * what the tasks hand their listener. load executes a task with a Result listener, waits until a
 * final callback records its thread, and asserts that the thread is the main looper's. serve swaps
 * the server or takes the network away between cases, and the @After hook turns the network off
 * after every test. Two tests use DiskCache's helpers around a DiskLruCache with an expiry time
 * per entry.
 */
package com.pelrirex.wallbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;
import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.services.GetImageListWallbase;
import com.pelrirex.wallbase.services.GetImageWallbase;
import com.pelrirex.wallbase.services.ImageListLoadingListener;
import com.pelrirex.wallbase.services.ImageLoadingListener;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.Tools;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    /**
     * Prefix that every parsed image URL must carry, scheme included.
     */
    private static final String SITE = "http://alpha.wallhaven.cc";

    private HttpServer server;

    /** Keeps what a task reported, and the thread it reported on. */
    private static class Result implements ImageListLoadingListener, ImageLoadingListener {
        /**
         * Volatile because a callback writes it and load's wait reads it on another thread. value,
         * code and thrown are written before it, so once thread is seen non-null they are visible
         * too.
         */
        volatile Thread thread;
        Object value;
        ErrorCode code;
        Throwable thrown;

        public void onLoadingComplete(ArrayList<WallbaseImage> list) {
            value = list;
            thread = Thread.currentThread();
        }

        public void onLoadingComplete(WallbaseImage image) {
            value = image;
            thread = Thread.currentThread();
        }

        public void onLoadingFailed(ErrorCode code, Throwable thrown) {
            this.code = code;
            this.thrown = thrown;
            thread = Thread.currentThread();
        }

        /**
         * Deliberately records nothing: a start is not an outcome and must not end the wait.
         */
        public void onLoadingStarted(String url) {
        }

        /**
         * Sets only the thread, so a cancelled task ends the wait with value and code both null.
         */
        public void onLoadingCancelled() {
            thread = Thread.currentThread();
        }
    }

    /**
     * list picks the page-list task, which takes the cache (null for none). Otherwise the
     * single-wallpaper task runs, which takes no cache.
     */
    private static Result load(boolean list, String url, DiskLruCache cache) throws Exception {
        Result r = new Result();
        if (list) {
            new GetImageListWallbase(r, cache).execute(url);
        } else {
            new GetImageWallbase(r).execute(url);
        }
        // Ends on any final callback, whether success, failure or cancel, since each one sets
        // thread last.
        waitFor(() -> r.thread != null);
        // Results must be delivered on the main thread.
        assertSame(Looper.getMainLooper().getThread(), r.thread);
        return r;
    }

    /** Points the proxy at a server of AppTest.useServer, or takes the network away when status is 0. */
    private void serve(int status, String body) throws Exception {
        // stop(0) ends the old server with no grace delay before the next one is set up.
        if (server != null) {
            server.stop(0);
        }
        server = null;
        if (status > 0) {
            server = useServer(status, body);
        } else {
            offline();
        }
    }

    @After
    public void stopServer() throws Exception {
        // Status 0 means offline, so a server left by one test can't answer the next.
        serve(0, null);
    }

    /** A search page is parsed into ids, resolutions and absolute http: thumbnail URLs. */
    @Test
    public void searchPageIsParsedIntoImages() throws Exception {
        WallhavenPageUrl url = new WallhavenPageUrl();
        // Purity "010" asks for the sketchy set only. The page served for it lists five
        // wallpapers, in the order of ids.
        url.setPurity("010");
        @SuppressWarnings("unchecked")
        ArrayList<WallbaseImage> list = (ArrayList<WallbaseImage>) load(true, url.toString(), null).value;
        int[] ids = {1056, 1048, 1033, 1019, 1007};
        assertEquals(ids.length, list.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], list.get(i).getId());
            assertEquals(SITE + "/wallpapers/thumb/small/th-" + ids[i] + ".jpg", list.get(i).getSrcThumbnail());
        }
        // Index 4 is wallpaper 1007.
        assertEquals("2560 x 1600", list.get(4).getResolution());
    }

    /** 404 and 503 have codes of their own; other statuses and network errors give UNKNOWN. */
    @Test
    public void listFailuresMapToErrorCodes() throws Exception {
        // Status 0 is serve's offline case, so the last run is a network error rather than an HTTP
        // reply.
        int[] statuses = {404, 503, 500, 0};
        ErrorCode[] codes = {ErrorCode.HTTP404, ErrorCode.HTTP503, ErrorCode.UNKNOWN, ErrorCode.UNKNOWN};
        for (int i = 0; i < statuses.length; i++) {
            serve(statuses[i], "<html></html>");
            Result r = load(true, new WallhavenPageUrl().toString(), null);
            assertEquals("status " + statuses[i], codes[i], r.code);
            // A throwable comes only with the network error. HTTP statuses fail with a null one.
            assertEquals(statuses[i] == 0, r.thrown != null);
            assertNull(r.value);
        }
    }

    /** A repeated page comes from the disk cache (kept 24 h), even with the network gone. */
    @Test
    public void repeatedPageComesFromDiskCache() throws Exception {
        DiskLruCache cache = DiskCache.getCacheInstance(RuntimeEnvironment.getApplication());
        String url = new WallhavenPageUrl().toString();
        Result first = load(true, url, cache);
        assertEquals(WallhavenPageUrl.ITEMS_PER_PAGE, ((ArrayList<?>) first.value).size());
        // The entry is keyed by the SHA-1 of the URL. Its value at index 1 holds the expiry time
        // in milliseconds as text.
        long expires = Long.parseLong(cache.get(Tools.toSHA1(url)).getString(1));
        // expires should be about now plus 86,400,000 ms. A minute of slack covers the time
        // between the task's clock reading and this one.
        assertTrue(Math.abs(System.currentTimeMillis() + 24 * 3600 * 1000L - expires) < 60000);

        serve(0, null);
        Result second = load(true, url, cache);
        assertNull(second.code);
        // Compared as Gson JSON, so every serialized field must match rather than relying on
        // equals.
        assertEquals(new Gson().toJson(first.value), new Gson().toJson(second.value));
    }

    /** A cache entry is served only before its expiry; without one it is kept (MAX_DURATION). */
    @Test
    public void diskCacheEntriesExpire() throws Exception {
        DiskLruCache cache = DiskCache.getCacheInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // set takes an absolute expiry in ms. One a second in the past is already due, so get
        // gives null.
        DiskCache.set(cache, "past", "a", now - 1000);
        DiskCache.set(cache, "future", "b", now + 60000);
        // With no expiry given the entry still reads back.
        DiskCache.set(cache, "default", "c");
        assertNull(DiskCache.get(cache, "past"));
        assertEquals("b", DiskCache.get(cache, "future"));
        assertEquals("c", DiskCache.get(cache, "default"));
    }

    /** A wallpaper page gives the full image URL, tags, uploader, category, size and resolution. */
    @Test
    public void wallpaperPageGivesDetails() throws Exception {
        WallbaseImage image = (WallbaseImage) load(false, SITE + "/wallpaper/1001", null).value;
        assertEquals(SITE + "/wallpapers/full/wallhaven-1001.jpg", image.getSrcReal());
        assertArrayEquals(new String[] {"nature", "forest", "mountains"}, image.getTags());
        assertEquals("pixelfox", image.getUser());
        assertEquals("General", image.getCategory());
        assertEquals("2.3 MiB", image.getSize());
        assertEquals("1920 x 1080", image.getResolution());
    }

    /** A page without #wallpaper, an error status or a network error fail with UNKNOWN. */
    @Test
    public void wallpaperFailuresGiveUnknown() throws Exception {
        // A 200 whose page has no #wallpaper image fails with UNKNOWN just like a 404 and the
        // offline case.
        for (int status : new int[] {200, 404, 0}) {
            serve(status, "<html><body><img id=\"other\" src=\"//x/y.jpg\"></body></html>");
            Result r = load(false, SITE + "/wallpaper/1001", null);
            assertEquals("status " + status, ErrorCode.UNKNOWN, r.code);
            assertEquals(status == 0, r.thrown != null);
            assertNull(r.value);
        }
    }
}
