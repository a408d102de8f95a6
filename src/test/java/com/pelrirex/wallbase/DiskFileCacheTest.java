/*
 * Checks that DiskFileCache keeps text on disk under a key, through its add, get, remove and clear
 * calls on the app's external cache directory. An entry's file is named by the SHA-1 of its key,
 * so the tests reach those files directly. They age the files with setLastModified to drive the
 * 30-day read limit and the hourly size sweep. An "oldcache" file in the files directory decides
 * when that sweep runs.
 */
package com.pelrirex.wallbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrirex.wallbase.utils.DiskFileCache;
import com.pelrirex.wallbase.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class DiskFileCacheTest extends AppTest {

    /**
     * In milliseconds, as File.setLastModified and System.currentTimeMillis use. The L keeps HOUR
     * a long, so DAY is 86,400,000 with no int overflow.
     */
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The file the test expects an entry to live in: the external cache directory plus the SHA-1
     * of the key. Tests use it to age an entry's file.
     */
    private File entry(String key) {
        return new File(context.getExternalCacheDir(), Tools.toSHA1(key));
    }

    private String get(String key) {
        return DiskFileCache.getFromCache(key, context);
    }

    /** Text added under a key is read back, line breaks kept, replaced by a later add, and gone once removed. */
    @Test
    public void addGetAndRemove() {
        assertTrue(DiskFileCache.addToCache("page", "first", context));
        assertEquals("first", get("page"));
        assertTrue(DiskFileCache.addToCache("page", "second\nline\n", context));
        assertEquals("second\nline\n", get("page"));
        assertNull(get("other"));
        assertTrue(DiskFileCache.removeFromCache("page", context));
        assertNull(get("page"));
        // Removing a key that is already gone returns false.
        assertFalse(DiskFileCache.removeFromCache("page", context));
    }

    /** An entry is read only within 30 days of its last write. */
    @Test
    public void entriesOlderThanThirtyDaysAreIgnored() {
        DiskFileCache.addToCache("page", "text", context);
        long now = System.currentTimeMillis();
        // 29 days back lies inside the 30-day window and 31 days outside. The boolean is asserted
        // because a failed setLastModified would leave the entry fresh and hide the check.
        assertTrue(entry("page").setLastModified(now - 29 * DAY));
        assertEquals("text", get("page"));
        assertTrue(entry("page").setLastModified(now - 31 * DAY));
        assertNull(get("page"));
    }

    /** Clearing removes every entry and the hourly marker. */
    @Test
    public void clearEmptiesTheCache() {
        DiskFileCache.addToCache("a", "1", context);
        DiskFileCache.addToCache("b", "2", context);
        DiskFileCache.clearCache(context);
        assertNull(get("a"));
        assertNull(get("b"));
        // listFiles counts everything in the directory, so no stray file may remain.
        assertEquals(0, context.getExternalCacheDir().listFiles().length);
        assertFalse(new File(context.getFilesDir(), "oldcache").exists());
    }

    /** Once an hour (marker file) a cache over 100 MiB loses its files older than an hour. */
    @Test
    public void oversizedCacheDropsFilesOlderThanAnHour() throws Exception {
        File marker = new File(context.getFilesDir(), "oldcache");
        long twoHoursAgo = System.currentTimeMillis() - 2 * HOUR;
        DiskFileCache.addToCache("old", "o", context);
        // The first add creates the marker.
        assertTrue(marker.exists());
        // At two hours old this entry can be swept once the cache is large enough.
        entry("old").setLastModified(twoHoursAgo);

        // stale marker, small cache: nothing deleted, the marker restarts
        marker.setLastModified(twoHoursAgo);
        DiskFileCache.addToCache("recent", "r", context);
        assertEquals("o", get("old"));

        File big = new File(context.getExternalCacheDir(), "big");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 101L << 20 is 105,906,176 bytes, which puts the cache above the 100 MiB limit.
            file.setLength(101L << 20);
        }
        // The name is no key's SHA-1, yet the sweep below deletes this file, so the sweep goes by
        // age and size, not by key.
        big.setLastModified(twoHoursAgo);
        // fresh marker: no size check
        DiskFileCache.addToCache("other", "x", context);
        assertTrue(big.exists());

        // Aging the marker makes the next add check the size. Now over 100 MiB, it deletes the
        // files older than an hour, both big and old, while recent and other, written moments ago,
        // stay.
        marker.setLastModified(twoHoursAgo);
        assertTrue(DiskFileCache.addToCache("new", "n", context));
        assertFalse(big.exists());
        assertNull(get("old"));
        // The entry stored by the add that ran the sweep is still readable.
        assertEquals("n", get("new"));
        assertEquals("r", get("recent"));
    }
}
