/*
 * Shows a swipeable, full-screen pager of image records and keeps paging further results in as the
 * user nears the end of the list. The starting list, page number, list URL and cache flag come
 * from saved instance state or from the shared last state in Data, and the same values go back
 * into Data on leaving. Each page shows a blurred thumbnail first, fetches the image details,
 * fills a details panel with tag chips, then loads the full image. Download, share and set-as go
 * through a storage-permission check into DownloadManager. The returned IDs are kept in three
 * lists so one broadcast receiver can pick the follow-up action for each finished download.
 */
package com.pelrirex.wallbase.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.Data;
import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.ImageListState;
import com.pelrirex.wallbase.data.SettingsBundle;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.data.WallhavenImageUrl;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.services.GetImage;
import com.pelrirex.wallbase.services.GetImageListTask;
import com.pelrirex.wallbase.services.GetImageListWallbase;
import com.pelrirex.wallbase.services.GetImageWallbase;
import com.pelrirex.wallbase.services.ImageListLoadingListener;
import com.pelrirex.wallbase.services.ImageLoadingListener;
import com.pelrirex.wallbase.utils.Blur;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.SettingsTools;
import com.pelrirex.wallbase.utils.StorageTools;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jakewharton.disklrucache.DiskLruCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The activity is its own tap, click and long-click listener, so every page's PhotoView and
 * progress container share one handler: a tap toggles the bars and a long press toggles the
 * details panel.
 */
public class Gallery extends ActionBarActivity implements PhotoViewAttacher.OnViewTapListener, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "Gallery";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same keys.
     */
    private static final String ARG_LIST = "list";
    private static final String ARG_INITIAL_POSITION = "initialPosition";
    private static final String ARG_PAGE = "page";
    private static final String ARG_URL = "url";
    private static final String ARG_USE_CACHE = "useCache";

    /**
     * The permission request code is matched in onRequestPermissionsResult. The other two codes go
     * to startActivityForResult, and only the set-as code triggers file cleanup in
     * onActivityResult.
     */
    private static final int ID_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private static final int REQUEST_ID_SET_AS_WALLPAPER = 1;
    private static final int REQUEST_ID_SHARE = 2;

    /**
     * isLoading stops a second page request while one is running. blockLoading is set once a short
     * or empty page arrives and is never cleared here. useCache decides whether list tasks get the
     * disk cache.
     */
    private boolean isLoading, useCache, blockLoading;
    /**
     * Pager items; a page's position is its index here. loadNextPage appends to this list and the
     * adapter reads its size.
     */
    private ArrayList<WallbaseImage> list;
    /**
     * Page the pager opens on, and the only page that may use the grid thumbnail as its
     * placeholder.
     */
    private int initialPosition;
    /**
     * Page number written into url before each list request; it goes up by one for every non-null
     * result.
     */
    private int page;
    private WallhavenPageUrl url;
    private ViewPager viewPager;
    private GetImageListTask getImageListTask;
    private DisplayImageOptions options;
    private View.OnClickListener detailsClickListener;
    /**
     * Bitmap passed in the "bitmap" extra; null when the extra is absent, and then every page
     * loads its own thumbnail.
     */
    private Bitmap thumbnailFromGrid;
    private LayoutInflater inflater;
    private Toolbar toolbar;
    /**
     * Follows the toolbar's slide state, because the animation only moves the toolbar's drawing
     * and never changes its visibility.
     */
    private boolean isToolbarVisible;
    private ProgressBar globalProgressBar;
    private DownloadManager downloadManager;
    /**
     * DownloadManager IDs split by purpose: plain save, share and set-as. The receiver picks the
     * follow-up by looking up which list holds a finished ID.
     */
    private ArrayList<Long> downloadReferences, downloadReferencesShare, downloadReferencesSetAsWallpaper;
    /**
     * Files downloaded only to be set as wallpaper; they are deleted after the set-as chooser
     * returns.
     */
    private ArrayList<File> filesToDelete;

    /**
     * Holds the last download request while the permission dialog is open, so it can be replayed
     * once access is granted.
     */
    private DownloadPictureContext lastDownloadContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        // load the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar routes its menu and home button through
        // onCreateOptionsMenu and onOptionsItemSelected.
        setSupportActionBar(toolbar);
        // Make sure that the UI is hideable
        isToolbarVisible = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        isLoading = false;
        blockLoading = false;

        // These lists must exist before downloadPictureAfterPermissionGranted adds an ID to them.
        downloadReferences = new ArrayList<Long>();
        downloadReferencesSetAsWallpaper = new ArrayList<Long>();
        downloadReferencesShare = new ArrayList<Long>();

        // Create display options for the ImageLoader
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(500)
                .cacheInMemory(false)
                .displayer(new FadeInBitmapDisplayer(1000))
                .showImageOnFail(R.drawable.cross)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY);
        // Disk caching is enabled only if the global ImageLoader has a disk cache configured.
        // Memory caching stays off for these full-size images. Loads start after 500 ms, fade in
        // over 1000 ms, decode as RGB_565 and show the cross drawable on failure.
        if (ImageLoader.getInstance().getDiskCache() != null) {
            builder.cacheOnDisk(true);
        }
        options = builder.build();

        thumbnailFromGrid = getIntent().getParcelableExtra("bitmap");

        // get extras and save them
        if (savedInstanceState != null) {
            // Saved instance state takes priority over Data's last state. initialPosition falls
            // back to 1 if the key is missing.
            list = savedInstanceState.getParcelableArrayList(ARG_LIST);
            initialPosition = savedInstanceState.getInt(ARG_INITIAL_POSITION, 1);
            page = savedInstanceState.getInt(ARG_PAGE);
            url = savedInstanceState.getParcelable(ARG_URL);
            useCache = savedInstanceState.getBoolean(ARG_USE_CACHE, false);
        } else {
            // check if a state was saved before
            if (Data.getInstance().getLastState() != null) {
                // The list is copied with clone, a shallow copy, so later appends here do not
                // change the ArrayList held by the stored state. Data's data is then cleared after
                // being read.
                ImageListState state = Data.getInstance().getLastState();
                list = (ArrayList<WallbaseImage>) state.getList().clone();
                initialPosition = state.getPosition();
                page = state.getCurrentPage();
                url = state.getImageListUrl();
                useCache = state.isUseCache();
                Data.getInstance().clearAllData();
            }
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One listener for the close button and every tag chip. A chip reads "#tag", and
        // substring(1) removes the '#': for example "#nature" opens Home with query "nature" and
        // CLEAR_TOP. A chip that is empty or only "#" just logs a warning.
        detailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.button_close) {
                    // The panel to toggle belongs to the current item and is looked up by that
                    // item's id.
                    toggleDetailsPanel(list.get(viewPager.getCurrentItem()).getId());
                } else if (v instanceof TextView) {
                    // open the Home activity with the selected tag
                    String tag = ((TextView) v).getText().toString();
                    if (tag.length() > 0) {
                        tag = tag.substring(1);
                        if (tag.length() > 0) {
                            Intent intent = new Intent(Gallery.this, Home.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("query", tag);
                            Gallery.this.startActivity(intent);
                        } else {
                            Log.w(TAG, "An empty tag has been clicked.");
                        }
                    } else {
                        Log.w(TAG, "An empty tag has been clicked.");
                    }
                }
            }
        };

        // manage ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter is set before setCurrentItem so the starting position exists when the pager
        // jumps to it.
        viewPager.setAdapter(new GalleryPagerAdapter());
        viewPager.setCurrentItem(initialPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                Log.d(TAG, String.format("New page selected %s over %s items.", pos, list.size()));
                // Prefetch starts when the selected page is within 12 of the end: with 24 items,
                // selecting index 12 does nothing and index 13 calls loadNextPage. Repeat calls
                // are ignored by its loading and blocking flags.
                if (pos > list.size() - 12) {
                    // load the next page
                    loadNextPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /**
         * Initialization of fields
         */
        globalProgressBar = (ProgressBar) findViewById(R.id.google_progress);

        // For the hideyBar compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // XOR flips the layout flags; starting from a clear state, this lets content lay out
            // behind the system bars and stay put when they hide.
            int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
            newUiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }

        // The service used to enqueue downloads and, in the receiver, to query their status.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // register for download notifications
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // toggle the hideyBar after 750ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleHideyBar();
            }
        }, 750);

        // check if critical data is missing
        if (list == null || list.isEmpty() || initialPosition < 0 || page <= 0 || url == null) {
            Log.e(TAG, "Something went wrong while initializing the activity. Back to grid.");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ID_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replays the stored request with its set-as and share flags, then drops it so
                    // a later grant cannot replay it again.
                    if (lastDownloadContext != null) {
                        downloadPictureAfterPermissionGranted(lastDownloadContext.getUrl(), lastDownloadContext.getImage(), lastDownloadContext.isSetAsWallpaper(), lastDownloadContext.isShare());
                        // clear the last context
                        lastDownloadContext = null;
                    }
                } else {
                    // Share and set-as showed the loading indicator before asking.
                    hideLoadingIndicator();
                    Toast.makeText(this, R.string.info_permission_required, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.d(TAG, String.format("requestCode: %s, resultCode: %s, result: %s", requestCode, resultCode, result == null ? "null" : result.toString()));
        // Every chooser started from here returns through this method, so the progress indicator
        // is hidden whatever the result.
        hideLoadingIndicator();

        // Only the set-as flow deletes its temporary files; shared and saved files stay on disk.
        if (requestCode == REQUEST_ID_SET_AS_WALLPAPER) {
            // delete the last pending files
            deletePendingFiles();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save all useful infos about the current state
        outState.putParcelableArrayList(ARG_LIST, list);
        outState.putInt(ARG_INITIAL_POSITION, initialPosition);
        outState.putInt(ARG_PAGE, page);
        outState.putParcelable(ARG_URL, url);
        outState.putBoolean(ARG_USE_CACHE, useCache);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every action works on the item under the current pager position.
        int index = viewPager.getCurrentItem();
        final WallbaseImage wallbaseImage = list.get(index);
        boolean finished;

        switch (item.getItemId()) {
            case R.id.action_download:
                // Download, share and set-as run only when the item has a non-empty getSrcReal and
                // otherwise do nothing. Copy-URL instead shows a wait message.
                if (wallbaseImage.getSrcReal() != null && !wallbaseImage.getSrcReal().isEmpty()) {
                    String url = wallbaseImage.getSrcReal();
                    downloadPicture(url, wallbaseImage);
                }
                finished = true;
                break;
            case R.id.action_details:
                toggleDetailsPanel(wallbaseImage.getId());
                finished = true;
                break;
            case R.id.action_share:
                if (wallbaseImage.getSrcReal() != null && !wallbaseImage.getSrcReal().isEmpty()) {
                    String url = wallbaseImage.getSrcReal();
                    // The indicator is shown before the permission check. It is hidden on denial,
                    // when the file already exists, when the download finishes or fails, or when
                    // the chooser returns.
                    showLoadingIndicator();
                    downloadPicture(url, wallbaseImage, false, true);
                }
                finished = true;
                break;
            case R.id.action_set_wallpaper:
                if (wallbaseImage.getSrcReal() != null && !wallbaseImage.getSrcReal().isEmpty()) {
                    String url = wallbaseImage.getSrcReal();
                    showLoadingIndicator();
                    downloadPicture(url, wallbaseImage, true, false);
                }
                finished = true;
                break;
            case R.id.action_copy_url:
                if (wallbaseImage.getSrcReal() != null && !wallbaseImage.getSrcReal().isEmpty()) {
                    try {
                        // Older platforms use the text-only clipboard API; newer ones store a
                        // labelled ClipData.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(wallbaseImage.getSrcReal());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(getString(R.string.info_copied_text), wallbaseImage.getSrcReal());
                            clipboard.setPrimaryClip(clip);
                        }

                        Toast.makeText(this, getString(R.string.info_url_copied), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // TODO handle errors properly
                        showErrorMessage(getString(R.string.error_default));
                    }
                } else {
                    Toast.makeText(this, getString(R.string.info_wait_image_download), Toast.LENGTH_LONG).show();
                }
                finished = true;
                break;
            case R.id.action_open_in_browser: {
                // Opens the item's external page URL in whatever app handles ACTION_VIEW.
                String url = wallbaseImage.getUrlExternal();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                finished = true;
                break;
            }
            case android.R.id.home:
                // Stores the list, next page, current position, URL and cache flag in Data so the
                // caller can restore its grid, then returns RESULT_OK with an empty intent.
                ImageListState state = new ImageListState(list, page, viewPager.getCurrentItem(), this.url, useCache);
                Data.getInstance().setLastState(state);
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                finished = true;
                break;
            default:
                finished = super.onOptionsItemSelected(item);
        }

        return finished;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean finished;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does the same hand-off as the home button, so both ways out save the
                // current position.
                ImageListState state = new ImageListState(list, page, viewPager.getCurrentItem(), url, useCache);
                Data.getInstance().setLastState(state);
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                finished = true;
                break;
            default:
                finished = super.onKeyDown(keyCode, event);
        }
        return finished;
    }

    /*
     * Methods from OnViewTapListener
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        // A tap on the zoomable image toggles the toolbar and system bars.
        toggleHideyBar();
    }

    /*
     * Methods from OnClickListener
     */
    @Override
    public void onClick(View v) {
        // Clicks on a page's progress container also toggle the bars.
        toggleHideyBar();
    }

    /*
     * Methods from OnLongClickListener
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press after the current item's details panel is
        // toggled.
        toggleDetailsPanel(list.get(viewPager.getCurrentItem()).getId());
        return true;
    }

    /**
     * ********************************** PUBLIC METHODS **********************************
     */
    public void loadNextPage() {
        // Only one request runs at a time, and none start once the last page has been seen.
        if (!isLoading && !blockLoading) {
            isLoading = true;
            if (list == null) {
                list = new ArrayList<WallbaseImage>();
            }
            if (url != null) {
                // set the current page in the url
                url.setPage(page);
                final String finalUrl = url.toString();
                Log.d(TAG, "Loading an additional set of images on " + finalUrl);
                ImageListLoadingListener listener = new ImageListLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUrl) {

                    }

                    @Override
                    public void onLoadingComplete(ArrayList<WallbaseImage> result) {
                        Log.d(TAG, "Loading Success");
                        isLoading = false;
                        if (result != null) {
                            page++;

                            // A page with fewer than ITEMS_PER_PAGE items counts as the last page:
                            // an empty one only blocks further loading, while a short one blocks
                            // loading and is still appended.
                            if (result.size() < WallhavenPageUrl.ITEMS_PER_PAGE) {
                                if (result.size() == 0) {
                                    // blocking loading because last page without results was reached
                                    blockLoading = true;
                                    return;
                                } else {
                                    // blocking loading because last page was reached
                                    blockLoading = true;
                                }
                            }

                            // filter the list to remove items which don't have a thumbnail
                            ArrayList<WallbaseImage> filteredList = new ArrayList<WallbaseImage>();
                            for (WallbaseImage image : result) {
                                if (image.getSrcThumbnail() != null && !image.getSrcThumbnail().isEmpty()) {
                                    filteredList.add(image);
                                }
                            }
                            list.addAll(filteredList);
                            // Makes the pager read getCount again so the new items can be swiped
                            // to.
                            viewPager.getAdapter().notifyDataSetChanged();
                        } else {
                            Log.e(TAG, "The result list is null which shouldn't be the case...");
                        }
                    }

                    @Override
                    public void onLoadingFailed(ErrorCode error, Throwable cause) {
                        Log.d(TAG, "Loading failed - " + error);
                        // Clearing the flag lets the next page selection retry.
                        isLoading = false;
                    }

                    @Override
                    public void onLoadingCancelled() {
                        isLoading = false;
                    }
                };

                // If the cache cannot be opened, the task is built with a null cache.
                if (useCache) {
                    DiskLruCache cache = null;
                    try {
                        cache = DiskCache.getCacheInstance(this);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to load cache");
                    }
                    getImageListTask = new GetImageListWallbase(listener, cache);
                } else {
                    getImageListTask = new GetImageListWallbase(listener);
                }
                // The task reports back through listener; isLoading stays true until one of its
                // callbacks runs.
                getImageListTask.execute(finalUrl);
            }
        }
    }

    private void downloadPicture(String url, WallbaseImage image) {
        // A plain save: neither set-as nor share.
        downloadPicture(url, image, false, false);
    }

    private void downloadPicture(String url, WallbaseImage image, boolean setAsWallpaper, boolean share) {
        // Stored before the check so onRequestPermissionsResult can replay it if the system asks
        // the user.
        lastDownloadContext = new DownloadPictureContext(url, image, setAsWallpaper, share);
        // check the permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ID_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            downloadPictureAfterPermissionGranted(url, image, setAsWallpaper, share);
        }
    }

    private void downloadPictureAfterPermissionGranted(String url, WallbaseImage image, boolean setAsWallpaper, boolean share) {
        // Without writable external storage, only an error toast is shown.
        if (StorageTools.isExternalStorageWritable()) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            File file = null;

            // extract the file name and extension
            String name = "";
            String extension = "";
            // The name is the text after the last '/', and the extension is the text after the
            // last '.'. For a path ending ".../wall-1.png" this gives "wall-1.png" and "png". If
            // the last dot is earlier, for example in the host, the extension is not in the list
            // and becomes "jpg".
            if (url.contains("/")) {
                name = url.substring(url.lastIndexOf("/") + 1);
            }
            if (url.contains(".")) {
                extension = url.substring(url.lastIndexOf(".") + 1);
            }

            // check if the extension is known
            String[] supportedExtensions = {"jpg", "jpeg", "bmp", "png", "tif", "tiff", "gif", "webp"};
            if (!Arrays.asList(supportedExtensions).contains(extension)) {
                extension = "jpg";
            }

            // by default, we put a name
            if (name == null || name.isEmpty()) {
                name = "wallhaven-" + image.getId() + "." + extension;
            }

            try {
                // The target is the album directory plus the file name. If the directory cannot be
                // resolved, an error is shown and nothing is enqueued.
                request
                        .setDestinationUri(Uri.fromFile(new File(StorageTools.getAlbumStorageDir().getAbsolutePath() + "/" + name)));
            } catch (Exception e) {
                // TODO handle errors properly
                showErrorMessage(getString(R.string.error_default));
                return;
            }

            try {
                file = new File(StorageTools.getAlbumStorageDir().getAbsolutePath() + "/" + name);
                // A file already on disk is reused: set-as and share act on it right away, and a
                // plain save only reports that it exists.
                if (file.exists()) {
                    if (setAsWallpaper) {
                        hideLoadingIndicator();
                        setAsWallpaper(file);
                        return;
                    } else if (share) {
                        hideLoadingIndicator();
                        startShareIntent(file);
                        return;
                    } else {
                        Toast.makeText(this, getString(R.string.info_already_exists), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error when checking the existence of downloaded file.", e);
            }

            try {

                if (setAsWallpaper) {
                    SettingsBundle settings = SettingsTools.getCurrentSettings(this);
                    // When automatic download is off in settings, a file fetched only for set-as
                    // goes on the delete list, which is emptied after the chooser returns. Each
                    // set-as request creates a new list holding just its own file.
                    if (settings != null && !settings.isAutomaticDownload()) {
                        filesToDelete = new ArrayList<File>();
                        filesToDelete.add(file);
                    }

                    // enqueue returns the download ID that the receiver later looks up in these
                    // lists.
                    downloadReferencesSetAsWallpaper.add(downloadManager.enqueue(request));
                } else if (share) {
                    downloadReferencesShare.add(downloadManager.enqueue(request));
                } else {
                    downloadReferences.add(downloadManager.enqueue(request));
                }
            } catch (Exception e) {
                // TODO handle errors properly
                showErrorMessage(getString(R.string.error_setting_wallpaper));
                Log.w(TAG, "Error when downloading image.", e);
            }

        } else {
            // TODO handle errors properly
            showErrorMessage(getString(R.string.error_no_external_storage));
        }
    }

    /**
     * Opens the set-as chooser only if the file is still on disk; otherwise shows an error.
     */
    private void setAsWallpaper(File file) {
        if (file.exists()) {
            startCropAndSetAsIntent(file);
        } else {
            // TODO handle errors properly
            showErrorMessage(getString(R.string.error_setting_wallpaper));
        }
    }

    /**
     * Results of delete are ignored. The list is cleared, so each file is tried only once.
     */
    private void deletePendingFiles() {
        if (filesToDelete != null) {
            for (File f : filesToDelete) {
                if (f.exists()) {
                    f.delete();
                }
            }

            filesToDelete.clear();
        }
    }

    /**
     * ACTION_ATTACH_DATA with an image MIME type lets the user pick a wallpaper or crop app. The
     * result comes back with REQUEST_ID_SET_AS_WALLPAPER.
     */
    private void startCropAndSetAsIntent(File image) {

        if (image != null && image.exists()) {
            Uri dataUri = Uri.fromFile(image);

            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setAsIntent.setDataAndType(dataUri, "image/*");
            setAsIntent.putExtra("mimeType", "image/*");

            startActivityForResult(Intent.createChooser(setAsIntent, getString(R.string.set_as)), REQUEST_ID_SET_AS_WALLPAPER);
        } else {
            Log.e(TAG, "Image not found.");
        }
    }

    /**
     * Sends the file as an EXTRA_STREAM image through a chooser, tagged with REQUEST_ID_SHARE.
     */
    private void startShareIntent(File image) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        shareIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.send_to)), REQUEST_ID_SHARE);
    }

    /**
     * Each flag is flipped with XOR, so two calls bring the window back to its starting flags.
     * Below Ice Cream Sandwich the flags stay unchanged and the toolbar does not move.
     */
    public void toggleHideyBar() {
        // Get the current UI flags set
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_LOW_PROFILE;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                if (isToolbarVisible) {
                    isToolbarVisible = false;

                    // The toolbar slides right by its own measured width. fillAfter keeps it there
                    // until the reverse animation slides it back from the same offset.
                    int dx = toolbar.getMeasuredWidth();
                    // hide the toolbar by sliding it out to the side
                    TranslateAnimation animation = new TranslateAnimation(0, dx, 0, 0);
                    animation.setDuration(300);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setFillAfter(true);
                    toolbar.startAnimation(animation);

                } else {
                    isToolbarVisible = true;

                    int dx = toolbar.getMeasuredWidth();
                    // show the toolbar by sliding it back in
                    TranslateAnimation animation = new TranslateAnimation(dx, 0, 0, 0);
                    animation.setDuration(300);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setFillAfter(true);
                    toolbar.startAnimation(animation);

                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // On KitKat and later, sticky immersive mode lets the user swipe the bars in briefly
        // without resetting these flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private void showLoadingIndicator() {
        // Re-looks-up the progress bar if the field is still null; without it, nothing is shown.
        if (globalProgressBar == null) {
            globalProgressBar = (ProgressBar) findViewById(R.id.google_progress);
        }

        if (globalProgressBar != null) {
            globalProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIndicator() {
        // Same lazy lookup as showLoadingIndicator; safe to call when the indicator is already
        // hidden.
        if (globalProgressBar == null) {
            globalProgressBar = (ProgressBar) findViewById(R.id.google_progress);
        }

        if (globalProgressBar != null) {
            globalProgressBar.setVisibility(View.GONE);
        }
    }

    private void showErrorMessage(String message) {
        // A null or blank message falls back to the default error text. The toast is red and lasts
        // 4500 ms.
        if (message == null || message.trim().equals("")) {
            message = String.valueOf(getText(R.string.error_default));
        }
        SuperActivityToast.create(Gallery.this, message, 4500,
                Style.getStyle(Style.RED, SuperToast.Animations.POPUP)).show();
    }

    private void hideThumbnail(final ImageView imageView) {
        if (imageView != null) {
            // fillAfter keeps the thumbnail fully transparent after the fade, so the full image
            // underneath shows.
            AlphaAnimation fadeImage = new AlphaAnimation(1, 0);
            fadeImage.setDuration(500);
            fadeImage.setInterpolator(new AccelerateInterpolator());
            fadeImage.setFillAfter(true);
            imageView.startAnimation(fadeImage);
        }
    }

    private void toggleDetailsPanel(int pictureId) {
        // The panel is found by the picture id set as its tag in instantiateItem, and only among
        // pages the pager currently holds; otherwise nothing happens.
        final ViewGroup containerDetails = (ViewGroup) viewPager.findViewWithTag(pictureId);
        if (containerDetails != null) {
            if (containerDetails.getVisibility() == View.GONE) {
                // To show the panel, it is made INVISIBLE and measured first, so its height is
                // known before it is seen. It then slides up from that height with an overshoot
                // and becomes VISIBLE when the animation starts.
                containerDetails.setVisibility(View.INVISIBLE);
                containerDetails.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                TranslateAnimation animation = new TranslateAnimation(0, 0,
                        containerDetails.getMeasuredHeight(), 0);
                animation.setInterpolator(new OvershootInterpolator());
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        containerDetails.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                containerDetails.startAnimation(animation);
            } else {
                // To hide the panel, it slides down by its measured height and is set to GONE only
                // once the animation ends.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                        containerDetails.getMeasuredHeight());
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        containerDetails.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                containerDetails.startAnimation(animation);
            }
        }
    }

    /*
     * The adapter for the ViewPager
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return list != null ? list.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final WallbaseImage wallbaseImage = list.get(position);
            // This local url, built from the image id, is what the details task fetches. It
            // shadows the activity's list URL inside this method.
            final String url = new WallhavenImageUrl(wallbaseImage.getId()).toString();

            final View pictureView = inflater.inflate(R.layout.fragment_gallery, container, false);

            final PhotoView photoView = (PhotoView) pictureView.findViewById(R.id.galleryImageView);
            final ImageView tempImageView = (ImageView) pictureView.findViewById(R.id.galleryTempImageView);
            photoView.setOnViewTapListener(Gallery.this);
            photoView.setOnLongClickListener(Gallery.this);
            final ProgressBar progressBar = (ProgressBar) pictureView.findViewById(R.id.progressBar);
            FrameLayout progressBarContainer = (FrameLayout) pictureView.findViewById(R.id.progressBarContainer);
            progressBarContainer.setOnClickListener(Gallery.this);
            progressBarContainer.setOnLongClickListener(Gallery.this);

            final ViewGroup containerDetails = (ViewGroup) pictureView.findViewById(R.id.container_details);
            final ProgressBar progressBarDetails = (ProgressBar) pictureView.findViewById(R.id.progress_details);
            final ViewGroup innerContainerDetails = (ViewGroup) pictureView.findViewById(R.id.inner_container_details);
            // The id tag lets toggleDetailsPanel find this page's panel through findViewWithTag.
            containerDetails.setTag(wallbaseImage.getId());
            final TextView detailsId = (TextView) pictureView.findViewById(R.id.details_id);
            final TextView detailsResolution = (TextView) pictureView.findViewById(R.id.details_resolution);
            final TextView detailsCategory = (TextView) pictureView.findViewById(R.id.details_category);
            final TextView detailsSize = (TextView) pictureView.findViewById(R.id.details_size);
            final TextView detailsUploader = (TextView) pictureView.findViewById(R.id.details_uploader);
            final ViewGroup containerTags = (ViewGroup) pictureView.findViewById(R.id.container_tags);
            Button buttonClose = (Button) pictureView.findViewById(R.id.button_close);
            buttonClose.setOnClickListener(detailsClickListener);

            // Customize spinner
            progressBarDetails.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.hexagon_gray), PorterDuff.Mode.SRC_IN);

            // Blurs the thumbnail with radius 4, falls back to the plain bitmap if blurring
            // throws, then fades it in over 500 ms.
            Target targetViewPagerThumbnail = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (tempImageView != null) {
                        AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
                        fadeImage.setDuration(500);
                        fadeImage.setInterpolator(new DecelerateInterpolator());
                        fadeImage.setFillAfter(true);
                        try {
                            tempImageView.setImageBitmap(Blur.fastblur2(bitmap, 4));
                        } catch (Exception e1) {
                            tempImageView.setImageBitmap(bitmap);
                        }
                        tempImageView.startAnimation(fadeImage);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // set the blurred bitmap as temporary image if possible
            if (position == initialPosition && thumbnailFromGrid != null) {
                try {
                    tempImageView.setImageBitmap(Blur.fastblur2(thumbnailFromGrid, 4));
                } catch (Exception e) {
                    tempImageView.setImageBitmap(thumbnailFromGrid);
                }
            } else {
                // Picasso holds a Target weakly, so the view keeps it until the thumbnail comes.
                tempImageView.setTag(targetViewPagerThumbnail);
                // try to load the thumbnail using Picasso
                Picasso.with(Gallery.this)
                        .load(wallbaseImage.getSrcThumbnail())
                        .error(R.drawable.cross)
                        .into(targetViewPagerThumbnail);
            }

            // Drives one page: once the details arrive they are merged into the list item, the
            // panel is filled, and the full image is requested. Any end of that request hides the
            // spinner and fades the thumbnail out.
            ImageLoadingListener listener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUrl) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(WallbaseImage result) {
                    // merge the WallbaseImage instance from the list with the one from result
                    list.get(position).merge(result);
                    // get the new WallbaseImage instance and set all the details
                    WallbaseImage item = list.get(position);
                    // The details are read from the merged list item, not from result directly.
                    detailsId.setText("#" + item.getIdFull());
                    detailsResolution.setText(item.getResolution());
                    detailsSize.setText(item.getSize());
                    detailsCategory.setText(item.getCategory());
                    detailsUploader.setText(item.getUser());
                    // add all the tags
                    if (item.getTags() != null && item.getTags().length > 0) {
                        // get some sizes
                        int paddingSmall = Math.round(getResources().getDimension(R.dimen.padding_small));
                        int paddingMedium = Math.round(getResources().getDimension(R.dimen.padding_medium));
                        for (String tag : item.getTags()) {
                            TextView tagChip = new TextView(Gallery.this);
                            // Html.fromHtml decodes HTML in the tag text. The '#' prefix is
                            // removed again by detailsClickListener before the search starts.
                            tagChip.setText("#" + Html.fromHtml(tag));
                            tagChip.setBackgroundResource(R.drawable.button_dark);
                            tagChip.setTextColor(Color.argb(222, 255, 255, 255));
                            tagChip.setClickable(true);
                            tagChip.setOnClickListener(detailsClickListener);
                            tagChip.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            lp.setMargins(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
                            tagChip.setLayoutParams(lp);
                            containerTags.addView(tagChip);
                        }
                    }

                    // The details spinner is swapped for the filled panel whether or not there
                    // were tags.
                    progressBarDetails.setVisibility(View.GONE);
                    innerContainerDetails.setVisibility(View.VISIBLE);

                    if (url != null) {
                        // Initialize the progress bar
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        // The full image is loaded from the result's getSrcReal with the
                        // activity's shared display options.
                        ImageLoader.getInstance().displayImage(result.getSrcReal(), photoView, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                                hideThumbnail(tempImageView);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                                hideThumbnail(tempImageView);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                                hideThumbnail(tempImageView);
                            }
                        });
                    }
                }

                @Override
                public void onLoadingFailed(ErrorCode error, Throwable cause) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // If the details fail, no full-size load starts, and the cross drawable
                    // replaces the image.
                    photoView.setImageResource(R.drawable.cross);
                }

                @Override
                public void onLoadingCancelled() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    Picasso.with(Gallery.this).cancelRequest(photoView);
                }
            };

            // If the cache cannot be opened, it is logged and the task gets a null cache.
            DiskLruCache cache = null;
            try {
                cache = DiskCache.getCacheInstance(Gallery.this);
            } catch (Exception e) {
                Log.w(TAG, "Error when getting DiskCache instance.", e);
            }

            GetImage task = new GetImageWallbase(listener, cache);
            // The value returned by execute becomes the page's tag; destroyItem casts that tag
            // back to GetImage and cancels it.
            pictureView.setTag(task.execute(url));

            // Each page fills the whole pager.
            container.addView(pictureView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

            return pictureView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((GetImage) ((View) object).getTag()).cancel(true);
            // Besides cancelling the details task, any Picasso request on the PhotoView is
            // cancelled before the page is removed.
            PhotoView photoView = (PhotoView) ((View) object).findViewById(R.id.galleryImageView);
            Picasso.with(Gallery.this).cancelRequest(photoView);

            container.removeView((View) object);
        }
    }

    /**
     * Holds the four arguments of downloadPicture so the request can be replayed after the
     * permission dialog.
     */
    private class DownloadPictureContext {
        private String url;
        private WallbaseImage image;
        private boolean setAsWallpaper, share;

        public DownloadPictureContext(String url, WallbaseImage image, boolean setAsWallpaper, boolean share) {
            this.setUrl(url);
            this.setImage(image);
            this.setSetAsWallpaper(setAsWallpaper);
            this.setShare(share);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public WallbaseImage getImage() {
            return image;
        }

        public void setImage(WallbaseImage image) {
            this.image = image;
        }

        public boolean isSetAsWallpaper() {
            return setAsWallpaper;
        }

        public void setSetAsWallpaper(boolean setAsWallpaper) {
            this.setAsWallpaper = setAsWallpaper;
        }

        public boolean isShare() {
            return share;
        }

        public void setShare(boolean share) {
            this.share = share;
        }
    }


    /**
     * For each finished download, the receiver reads its status. On success it acts by which ID
     * list holds the ID: a toast for a plain save, the set-as chooser, or the share chooser. IDs
     * in no list are ignored. On failure it shows an error for any ID the query finds.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "ACTION - " + action);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra gives -1, which matches no row, so moveToFirst returns false and
                // nothing happens.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int fileNameColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(statusColumnIndex)) {
                        // The local file name comes from the DownloadManager row, not from the
                        // name built when the download was enqueued.
                        File file = new File(c.getString(fileNameColumnIndex));

                        if (downloadReferences != null && downloadReferences.contains(downloadId)) {
                            Toast.makeText(Gallery.this, getString(R.string.done_default), Toast.LENGTH_SHORT).show();
                        } else if (downloadReferencesSetAsWallpaper != null && downloadReferencesSetAsWallpaper.contains(downloadId)) {
                            hideLoadingIndicator();
                            setAsWallpaper(file);
                        } else if (downloadReferencesShare != null && downloadReferencesShare.contains(downloadId)) {
                            hideLoadingIndicator();
                            startShareIntent(file);

                        }
                    } else if (DownloadManager.STATUS_FAILED == c.getInt(statusColumnIndex)) {
                        hideLoadingIndicator();
                        showErrorMessage(getString(R.string.error_default));
                    }
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    };

}
