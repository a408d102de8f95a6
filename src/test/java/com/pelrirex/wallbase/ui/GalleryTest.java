/*
 * Drives the Gallery activity as a user would. Home starts, a Toplist thumbnail is tapped, and the
 * intent Home sends builds the Gallery, whose ViewPager shows one page per wallpaper. Tests act
 * through menu items, clicks, key events and permission results. They check the effects on
 * Robolectric's shadows: download requests, started activities and choosers, toasts, the
 * clipboard, and the result handed back to Home. The fields hold what the last open set up, so
 * open must run before the other helpers. Wallpaper details load over the network, so page waits
 * for getSrcReal before anything reads them.
 */
package com.pelrirex.wallbase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrirex.wallbase.AppTest;
import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.utils.StorageTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTest {

    /**
     * Set by open and read by the helpers below.
     */
    private ActivityController<Home> homeController;
    private GridFragment toplist;
    /**
     * The startActivityForResult call Home made. Its intent builds the Gallery and later carries
     * the Gallery's result back.
     */
    private ShadowActivity.IntentForResult request;
    private Gallery gallery;
    private ViewPager pager;

    /**
     * Taps the Toplist thumbnail at the position, and starts the Gallery it asks for; the network
     * is gone when it starts unless online.
     */
    private WallbaseImage open(int position, boolean online) throws Exception {
        homeController = startHome();
        Home home = homeController.get();
        toplist = (GridFragment) home.getFragmentManager().findFragmentByTag("TOPLIST");
        // getChildAt indexes the laid-out cells, so position must be among those already on
        // screen.
        toplist.gridView.performItemClick(toplist.gridView.getChildAt(position), position, 0);
        request = shadowOf(home).getNextStartedActivityForResult();
        // Going offline only after Home's page has loaded leaves the Gallery unable to load
        // details.
        if (!online) {
            offline();
        }
        gallery = Robolectric.buildActivity(Gallery.class, request.intent).setup().get();
        pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        // Tests watch this object's getSrcReal, so the Gallery's detail load must fill in the
        // list's own image.
        return toplist.list.get(position);
    }

    private WallbaseImage open(int position) throws Exception {
        return open(position, true);
    }

    /** The page of the wallpaper, once its details are loaded. */
    private View page(final WallbaseImage image) throws Exception {
        waitFor(() -> image.getSrcReal() != null);
        // The view tagged with the wallpaper id sits directly in the page's root, which holds the
        // other views.
        return (View) pager.findViewWithTag(image.getId()).getParent();
    }

    private void menu(int id) {
        shadowOf(gallery).clickMenuItem(id);
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private File albumFile(String name) {
        return new File(StorageTools.getAlbumStorageDir(), name);
    }

    /** Grants the storage permission as the user would, when the Gallery asks for it. */
    private void grantStorage() {
        // The download must have asked for WRITE_EXTERNAL_STORAGE before it is granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow and then delivering the result, with request code 0, acts as a
        // user accepting the dialog.
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The last download asked for. */
    private ShadowDownloadManager.ShadowRequest lastDownload() {
        Cursor cursor = ((DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query());
        // The id of the last row the query returns is taken as the newest request.
        long id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        return shadowOf(downloads().getRequest(id));
    }

    /** Finishes the last download as the DownloadManager reports it. */
    private void finishLastDownload() {
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long id = request.getId();
        gallery.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the receiver the broadcast reaches before the test checks
        // its effects.
        shadowOf(gallery.getMainLooper()).idle();
    }

    private Intent chooser(String action) {
        // Share and set-as start a chooser that wraps the real intent in EXTRA_INTENT. This
        // unwraps that intent and checks its action.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    /** The tapped wallpaper shows full screen, blurred thumbnail first; swipes load more pages; a tap toggles the bars. */
    @Test
    public void showsTappedWallpaper() throws Exception {
        final WallbaseImage image = open(2);
        assertEquals(2, pager.getCurrentItem());
        // Read before page() so that the blurred placeholder is checked before the full image can
        // load.
        View page = (View) pager.findViewWithTag(image.getId()).getParent();
        Bitmap thumbnail = request.intent.getParcelableExtra("bitmap");
        Bitmap blurred = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.galleryTempImageView)).getDrawable()).getBitmap();
        // The blur works on a copy of the thumbnail of the same width, not on the bitmap passed
        // in.
        assertNotSame(thumbnail, blurred);
        assertEquals(thumbnail.getWidth(), blurred.getWidth());

        final ImageView full = (ImageView) page(image).findViewById(R.id.galleryImageView);
        assertEquals("http://alpha.wallhaven.cc/wallpapers/full/wallhaven-" + image.getId() + ".jpg", image.getSrcReal());
        waitFor(() -> full.getDrawable() instanceof BitmapDrawable);

        // Swiping to page 13 makes the Gallery load the next page itself. Its adapter reaches 48
        // while Toplist's list stays at 24 until the Gallery returns.
        pager.setCurrentItem(13);
        waitFor(() -> toplist.list.size() == 24 && pager.getAdapter().getCount() == 48);

        // The bars hide on their own, so the wait comes before the tap that shows them again.
        waitFor(() -> (gallery.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        page.findViewById(R.id.progressBarContainer).performClick();
        assertEquals(0, gallery.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Details or a long press toggle the panel, Close hides it, a tag searches for it on Home. */
    @Test
    public void detailsPanel() throws Exception {
        WallbaseImage image = open(1);
        View page = page(image);
        String[] data = null;
        // Finds this wallpaper's row in sfwWallpapers. Columns used below: 1 category, 3 and 4
        // width and height, 5 comma-separated tags, 6 uploader, 7 size.
        for (String[] f : sfwWallpapers()) {
            data = f[0].equals(String.valueOf(image.getId())) ? f : data;
        }
        final String tag = data[5].split(",")[0];
        final View panel = page.findViewById(R.id.container_details);
        menu(R.id.action_details);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("#" + image.getId(), text(page, R.id.details_id));
        assertEquals(data[3] + " x " + data[4], text(page, R.id.details_resolution));
        // The row holds the category in lower case.
        assertEquals(data[1], text(page, R.id.details_category).toLowerCase());
        assertEquals(data[7], text(page, R.id.details_size));
        assertEquals(data[6], text(page, R.id.details_uploader));
        page.findViewById(R.id.button_close).performClick();
        waitFor(() -> panel.getVisibility() == View.GONE);
        // A long press on the page opens the panel just as the menu item does.
        page.findViewById(R.id.progressBarContainer).performLongClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        assertEquals("#" + tag, tagChip(page, 0).getText().toString());
        GridFragment search = searchesOnHome(tagChip(page, 0));

        // Again from a Gallery opened on the Search section, whose fragment already exists; the
        // tag taken there lists fewer wallpapers than the first.
        int columns = search.gridView.getNumColumns();
        // Index columns is the first cell of the grid's second row.
        search.gridView.performItemClick(search.gridView.getChildAt(columns), columns, 0);
        gallery = Robolectric.buildActivity(Gallery.class,
                shadowOf(homeController.get()).getNextStartedActivityForResult().intent).setup().get();
        pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        page = page(search.list.get(0));
        // Takes a chip other than the tag searched before: the first chip, or the second when the
        // first is that tag.
        searchesOnHome(tagChip(page, tagChip(page, 0).getText().toString().equals("#" + tag) ? 1 : 0));
    }

    private TextView tagChip(View page, int index) {
        return (TextView) ((ViewGroup) page.findViewById(R.id.container_tags)).getChildAt(index);
    }

    /**
     * Taps the tag chip, brings Home back in the order an SDK 35 device uses, and checks that Home
     * shows the Search section with the tag's matches by relevance.
     */
    private GridFragment searchesOnHome(TextView chip) throws Exception {
        // Chip text is "#" followed by the tag, and the "#" is dropped.
        String tag = chip.getText().toString().substring(1);
        chip.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP brings back the Home already running instead of stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Home is paused, saves its state and stops while the Gallery is up. It then restarts,
        // starts, receives the intent and resumes as it comes back to the front.
        homeController.pause().saveInstanceState(new Bundle()).stop();
        homeController.restart().start().newIntent(intent).resume();
        final GridFragment search = (GridFragment) homeController.get().getFragmentManager().findFragmentByTag("SEARCH");
        // Waits until the search has results and no load is still running.
        waitFor(() -> search.list.size() > 0 && !search.isLoading);
        // Compared as id lists, so the order counts too.
        assertEquals(expectedIds(8, tag), ids(search.list));
        assertTrue(search.isVisible());
        assertEquals(tag, ((TextView) search.getView().findViewById(R.id.searchField)).getText().toString());
        return search;
    }

    /** The download waits for the storage permission, goes to Pictures/Wallbase, and is reported when finished or already there. */
    @Test
    public void download() throws Exception {
        WallbaseImage image = open(4);
        page(image);
        menu(R.id.action_download);
        // Nothing is downloaded before the permission is granted.
        assertEquals(0, downloads().getRequestCount());
        grantStorage();
        assertEquals(1, downloads().getRequestCount());
        // The file name is the last path segment of the full-image URL.
        String name = image.getSrcReal().substring(image.getSrcReal().lastIndexOf('/') + 1);
        assertEquals(Uri.fromFile(albumFile(name)), lastDownload().getDestination());
        finishLastDownload();
        assertEquals(gallery.getString(R.string.done_default), ShadowToast.getTextOfLatestToast());

        // With a file of that name in place, the next download only shows a toast and makes no new
        // request.
        assertTrue(albumFile(name).createNewFile());
        menu(R.id.action_download);
        assertEquals(gallery.getString(R.string.info_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());

        // A URL ending in "/" has no file name, so the name falls back to wallhaven-<id>.jpg.
        image.setSrcReal("http://alpha.wallhaven.cc/wallpapers/full/");
        menu(R.id.action_download);
        assertEquals(Uri.fromFile(albumFile("wallhaven-" + image.getId() + ".jpg")),
                lastDownload().getDestination());
    }

    /** Share downloads the image, or reuses it, and hands it to a send chooser. */
    @Test
    public void share() throws Exception {
        WallbaseImage image = open(1);
        page(image);
        // Granted up front, so share and set-as go ahead without asking.
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.action_share);
        assertEquals(1, downloads().getRequestCount());
        finishLastDownload();
        chooser(Intent.ACTION_SEND);

        // Once this file exists, the second share hands it over directly, so the request count
        // stays at 1.
        File file = albumFile("wallhaven-" + image.getId() + ".jpg");
        assertTrue(file.createNewFile());
        menu(R.id.action_share);
        assertEquals(Uri.fromFile(file), chooser(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, downloads().getRequestCount());
    }

    /** Set as wallpaper hands the image to the set-as chooser; a downloaded file goes afterwards unless "download when set" is on. */
    @Test
    public void setAsWallpaper() throws Exception {
        WallbaseImage image = open(0);
        page(image);
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = albumFile("wallhaven-" + image.getId() + ".jpg");
        // With keep false, the file is deleted once the set-as result comes back. With keep true
        // it stays.
        for (boolean keep : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(gallery).edit()
                    .putBoolean("pref_key_download_when_set", keep).commit();
            menu(R.id.action_set_wallpaper);
            assertTrue(file.createNewFile());
            // Request code 1 with RESULT_OK is the answer from set-as that the Gallery acts on.
            shadowOf(gallery).callOnActivityResult(1, Activity.RESULT_OK, null);
            assertEquals(keep, file.exists());
        }
        menu(R.id.action_set_wallpaper);
        // Each loop run downloaded once, giving 2 requests. This third call finds the kept file
        // and requests nothing.
        assertEquals(2, downloads().getRequestCount());
        Intent setAs = chooser(Intent.ACTION_ATTACH_DATA);
        assertEquals(Uri.fromFile(file), setAs.getData());
        // ACTION_ATTACH_DATA with an image type is Android's set-as intent.
        assertEquals("image/*", setAs.getType());
    }

    /** Copy URL waits for the image's URL, then copies it; Open in browser opens the wallpaper's page. */
    @Test
    public void copyUrlAndOpenInBrowser() throws Exception {
        // Offline from the start, so the page shows its placeholder while its URL can't load.
        WallbaseImage image = open(3, false);
        final ImageView full = (ImageView) ((View) pager.findViewWithTag(image.getId()).getParent()).findViewById(R.id.galleryImageView);
        waitFor(() -> full.getDrawable() != null);
        menu(R.id.action_copy_url);
        // With no URL yet, Copy URL only shows a wait toast.
        assertEquals(gallery.getString(R.string.info_wait_image_download), ShadowToast.getTextOfLatestToast());
        online();
        // Paging away until this page is gone, then back, rebuilds the page so that it loads its
        // details now that the network is on.
        pager.setCurrentItem(0);
        waitFor(() -> pager.findViewWithTag(image.getId()) == null);
        pager.setCurrentItem(3);
        page(image);
        menu(R.id.action_copy_url);
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image.getSrcReal(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(R.id.action_open_in_browser);
        Intent browser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://alpha.wallhaven.cc/wallpaper/" + image.getId()), browser.getData());
    }

    /** Back from the Gallery, the grid takes over its list and page and shows the last wallpaper seen. */
    @Test
    public void backHandsListToGrid() throws Exception {
        open(5);
        // Page 20, near the end of the first 24, brings in the next page.
        pager.setCurrentItem(20);
        waitFor(() -> pager.getAdapter().getCount() == 48);
        pager.setCurrentItem(40);
        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Hands the Gallery's result intent to Home as the answer to the first request.
        shadowOf(homeController.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(48, toplist.list.size());
        // The grid scrolls so that position 40, the last wallpaper seen, is visible.
        waitFor(() -> toplist.gridView.getLastVisiblePosition() >= 40);
        assertTrue(toplist.gridView.getFirstVisiblePosition() <= 40);
        // Selecting the last item makes the grid load more. Reaching 55 means the next page added
        // 7, and no error state follows.
        toplist.gridView.setSelection(47);
        waitFor(() -> toplist.list.size() == 55);
        assertFalse(toplist.isInError);
    }
}
