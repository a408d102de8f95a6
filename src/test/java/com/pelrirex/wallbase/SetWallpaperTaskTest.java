/*
 * Runs SetWallpaperTask on a bitmap and reports which listener callback fired, as text. A
 * recording WallpaperManager shadow captures what reached setBitmap. Its static field is cleared
 * before each test, so no earlier run's bitmap can pass a check.
 */
package com.pelrirex.wallbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.services.NoResultLoadingListener;
import com.pelrirex.wallbase.tasks.SetWallpaperTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's WallpaperManager shadow uses WallpaperDescription (API 36), missing in SDK
 * 35, so WallpaperManager can't load with it: this shadow records the wallpaper instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetWallpaperTaskTest.RecordingWallpaperManager.class)
public class SetWallpaperTaskTest extends AppTest {

    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * Static because Robolectric makes the shadow instances itself, so the tests read the
         * value through the class.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCrop, boolean allowBackup, int which) {
            wallpaper = bitmap;
            return 1;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noWallpaper() {
        RecordingWallpaperManager.wallpaper = null;
    }

    /** Runs the task and tells what its listener heard. */
    private String setWallpaper(Bitmap bitmap) throws Exception {
        // A one-element array lets the anonymous listener store the outcome. Each final callback
        // writes a different text.
        final String[] outcome = new String[1];
        new SetWallpaperTask(context, new NoResultLoadingListener() {
            public void onLoadingComplete() {
                outcome[0] = "complete";
            }

            public void onLoadingFailed(ErrorCode code, Throwable thrown) {
                // Joins the code and the throwable, so a failure without a throwable reads
                // "UNKNOWN null".
                outcome[0] = code + " " + thrown;
            }

            public void onLoadingStarted(String url) {
            }

            public void onLoadingCancelled() {
                outcome[0] = "cancelled";
            }
        }).execute(bitmap);
        // onLoadingStarted leaves outcome unset, so the wait ends only on complete, failed or
        // cancelled.
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    /** The bitmap becomes the device wallpaper and completion is reported. */
    @Test
    public void bitmapBecomesWallpaper() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertEquals("complete", setWallpaper(bitmap));
        // assertSame: the very bitmap that was passed in reached setBitmap.
        assertSame(bitmap, RecordingWallpaperManager.wallpaper);
    }

    /** Without a bitmap the task reports UNKNOWN and sets nothing. */
    @Test
    public void noBitmapFails() throws Exception {
        // A null bitmap fails with no throwable, and the shadow is never called.
        assertEquals("UNKNOWN null", setWallpaper(null));
        assertNull(RecordingWallpaperManager.wallpaper);
    }
}
