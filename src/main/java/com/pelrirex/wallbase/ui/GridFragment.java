/*
 * Shows a paged, endlessly scrolling grid of wallpaper thumbnails whose page URL comes from the
 * concrete subclass, and opens a gallery when one is tapped. loadNextPage builds the URL for the
 * current page and runs a GetImageListWallbase task. Its listener appends images that have
 * thumbnails to the shared list and advances the page, or slides an error frame into view. Three
 * flags gate loading, isInError, isLoading and blockLoading, and onScroll, refresh and the
 * listener callbacks update them. The list, page and flags survive recreation through the
 * saved-state bundle, and returning from the gallery restores the list, page and position from the
 * Data singleton.
 */
package com.pelrirex.wallbase.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.Data;
import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.ImageListState;
import com.pelrirex.wallbase.data.SettingsBundle;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.data.WallbaseSection;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.services.GetImageListTask;
import com.pelrirex.wallbase.services.GetImageListWallbase;
import com.pelrirex.wallbase.services.ImageListLoadingListener;
import com.pelrirex.wallbase.ui.widgets.HeaderGridView2;
import com.pelrirex.wallbase.utils.DiskCache;
import com.pelrirex.wallbase.utils.SettingsTools;
import com.pelrirex.wallbase.utils.Tools;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A fragment with a Grid View.
 */
public abstract class GridFragment extends Fragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Keys under which onSaveInstanceState stores the state that onCreate and onCreateView read
     * back.
     */
    private final static String TAG = "GridFragment";
    private static final String ARG_LIST = "list";
    private static final String ARG_POSITION = "position";
    private static final String ARG_IN_ERROR = "isInError";
    private static final String ARG_BLOCK_LOADING = "blockLoading";
    private static final String ARG_LAST_ERROR_MESSAGE = "lastErrorMessage";
    private static final String ARG_PAGE = "page";

    /**
     * Lets onActivityResult recognise the result that Gallery returns.
     */
    private static final int REQUEST_CODE_GALLERY = 2;

    private OnFragmentInteractionListener listener;
    protected GridView gridView;
    private GridAdapter adapter;
    private ProgressBar progressBar;
    private ViewGroup errorFrame;
    private TextView errorMessage;
    protected ArrayList<WallbaseImage> list;
    private SettingsBundle lastSettings;
    /**
     * One-based number of the next page to request. It advances only after a non-empty result.
     */
    private int page;

    private GetImageListTask getImageListTask;
    protected boolean isInError;
    /**
     * True while a list task is in flight, which stops onScroll from starting a second one.
     */
    protected boolean isLoading;
    /**
     * Set when a page comes back empty, so scrolling stops requesting pages until refresh clears
     * it.
     */
    protected boolean blockLoading;
    private String lastErrorMessage;
    /**
     * Chooses whether the list task is built with the disk cache. It is also passed to the gallery
     * state.
     */
    protected boolean useCache;

    /**
     * Filled in onAttach and used as the distance the error frame slides.
     */
    private int screenHeight;

    /**
     * Positions whose thumbnails must be reloaded even if their tag
     * already matches the image source.
     */
    private ArrayList<Integer> dontUseTagForThose;

    /**
     * Any section other than LATEST, RANDOM or SEARCH, including null, gets the toplist fragment.
     */
    public static GridFragment newInstance(WallbaseSection section) {
        return section == WallbaseSection.LATEST ? LatestGridFragment.newInstance()
                : section == WallbaseSection.RANDOM ? RandomGridFragment.newInstance()
                : section == WallbaseSection.SEARCH ? SearchGridFragment.newInstance()
                : ToplistGridFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults come first and are overwritten from saved state. If the bundle has no list
        // under ARG_LIST, list may become null, and loadNextPage recreates it.
        list = new ArrayList<WallbaseImage>();
        isInError = false;
        blockLoading = false;
        useCache = true;
        page = 1;

        if (savedInstanceState != null) {
            list = savedInstanceState.getParcelableArrayList(ARG_LIST);
            isInError = savedInstanceState.getBoolean(ARG_IN_ERROR);
            blockLoading = savedInstanceState.getBoolean(ARG_BLOCK_LOADING);
            page = savedInstanceState.getInt(ARG_PAGE);
        }

        // The adapter reads the list field on every call rather than holding its own copy, so
        // reassigning list, as onActivityResult does, is picked up on the next notify.
        adapter = new GridAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_grid, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        errorFrame = (ViewGroup) v.findViewById(R.id.errorFrame);
        errorMessage = (TextView) v.findViewById(R.id.errorMessage);
        Button buttonRefresh = (Button) v.findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });
        ImageView errorImage = (ImageView) v.findViewById(R.id.errorImage);
        Picasso.with(getActivity())
                .load(R.drawable.error_sign)
                .into(errorImage);

        gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);

        View headerView = getHeaderView();
        if (headerView != null) {
            Log.d(TAG, "Adding header view");
            ((HeaderGridView2) gridView).addHeaderView(headerView);
        }

        gridView.setAdapter(adapter);

        if (savedInstanceState != null) {
            gridView.smoothScrollToPosition(savedInstanceState.getInt(ARG_POSITION));

            lastErrorMessage = savedInstanceState.getString(ARG_LAST_ERROR_MESSAGE);
            if (lastErrorMessage != null) {
                errorMessage.setText(lastErrorMessage);
            }
        }

        // Restored error state is shown without animation. setErrorMode animates only on a change
        // of state, and isInError already holds the restored value.
        if (isInError) {
            errorFrame.setVisibility(View.VISIBLE);
        }

        // The first page is fetched only when nothing was restored, so rotation does not reload
        // the list.
        if (list == null || list.size() == 0)
            loadNextPage();

        return v;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (isAdded()) {

            // lastSettings holds the settings captured in onAttach or at the last refresh. When
            // the new settings need a refresh, the list is cleared and reloaded from page 1.
            SettingsBundle currentSettings = SettingsTools.getCurrentSettings(getActivity());
            if (lastSettings != null) {
                boolean needRefresh = currentSettings.needsRefreshComparedTo(lastSettings);
                if (needRefresh) {
                    lastSettings = currentSettings;
                    refresh(true);
                }
            }

            // The thumbnail size setting is in dp and is converted to pixels. The grid is changed
            // only when its current column width differs.
            int columnWidth = Tools.getPixelsFromDp(getActivity(),
                    SettingsTools.getThumbnailSize(getActivity()));
            if (getColumnWidth(getActivity(), gridView) != columnWidth) {
                gridView.setColumnWidth(columnWidth);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gridView is null if the view was never created, so position 0 is saved in that case.
        outState.putInt(ARG_POSITION, gridView != null ? gridView.getFirstVisiblePosition() : 0);
        outState.putParcelableArrayList(ARG_LIST, list);
        outState.putBoolean(ARG_IN_ERROR, isInError);
        outState.putBoolean(ARG_BLOCK_LOADING, blockLoading);
        outState.putString(ARG_LAST_ERROR_MESSAGE, lastErrorMessage);
        outState.putInt(ARG_PAGE, page);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        // Baseline for the settings comparison in onStart.
        lastSettings = SettingsTools.getCurrentSettings(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        if (getImageListTask != null) {
            // Stops the background load once the fragment has no activity.
            getImageListTask.cancel(true);
        }
    }

    /**
     * Not an abstract method so it doesn't have to be again implemented.
     */
    protected View getHeaderView() {
        // Subclasses override this to put a header above the grid. null means no header.
        return null;
    }

    /**
     * Load the next page.
     */
    protected void loadNextPage() {
        // The flags make sure at most one page request is in flight, and none while an error is
        // shown or after an empty page.
        if (isAdded() && isAllowedToLoad()) {

            isLoading = true;

            if (list == null) {
                list = new ArrayList<WallbaseImage>();
            }

            WallhavenPageUrl url = getWallhavenUrl();
            if (url != null) {

                // Guards against a page value below 1 restored from state.
                if (page < 1) {
                    page = 1;
                }
                url.setPage(page);
                String finalUrl = url.toString();

                Log.d(TAG, "Loading an additional set of images on " + finalUrl);

                ImageListLoadingListener listener = new ImageListLoadingListener() {
                    @Override
                    public void onLoadingComplete(ArrayList<WallbaseImage> newList) {
                        hideLoadingIndicator();
                        isLoading = false;

                        if (newList != null) {
                            setErrorMode(false);

                            Log.d(TAG, "RESULT SIZE : " + newList.size());
                            Log.d(TAG, "PAGE : " + page);
                            // An empty result shows a toast only on the first page. Either way,
                            // blockLoading ends paging until refresh.
                            if (newList.size() == 0) {
                                if (isAdded() && page == 1) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.no_result_found),
                                            Toast.LENGTH_SHORT).show();
                                }
                                blockLoading = true;

                            } else {
                                // Filter out images that don't have a thumbnail.
                                ArrayList<WallbaseImage> filteredList = new ArrayList<WallbaseImage>();
                                for (WallbaseImage img : newList) {
                                    if (img.getSrcThumbnail() != null &&
                                            !img.getSrcThumbnail().isEmpty()) {
                                        filteredList.add(img);
                                    }
                                }

                                // page advances even when filtering removes every image. For
                                // example, if page 2 returns 24 images and none has a thumbnail,
                                // nothing is added and page 3 is requested on the next scroll.
                                page++;
                                list.addAll(filteredList);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A null list counts as an error and shows the default message.
                            setErrorMode(true, String.valueOf(
                                    GridFragment.this.getText(R.string.error_default)));
                        }
                    }

                    @Override
                    public void onLoadingStarted(String url) {
                        showLoadingIndicator();
                    }

                    @Override
                    public void onLoadingFailed(ErrorCode errorCode, Throwable exception) {
                        hideLoadingIndicator();
                        isLoading = false;

                        if (isAdded()) {
                            String msg;
                            // HTTP 404 and 503 show the service-down message. Every other code
                            // shows the default one.
                            if (errorCode == ErrorCode.HTTP404 || errorCode == ErrorCode.HTTP503) {
                                msg = String.valueOf(
                                        GridFragment.this.getText(R.string.error_wallbase_down));
                            } else {
                                msg = String.valueOf(
                                        GridFragment.this.getText(R.string.error_default));
                            }

                            setErrorMode(true, msg);

                        } else {
                            // getText needs an attached fragment, so when detached the mode is
                            // switched without changing the message.
                            setErrorMode(true);
                        }
                    }

                    @Override
                    public void onLoadingCancelled() {
                        hideLoadingIndicator();
                        isLoading = false;
                    }
                };

                // If the cache cannot be opened, diskCache stays null and is passed to the task as
                // it is.
                if (useCache) {
                    DiskLruCache diskCache = null;
                    try {
                        diskCache = DiskCache.getCacheInstance(getActivity());
                    } catch (Exception e) {
                    }

                    getImageListTask = new GetImageListWallbase(listener, diskCache);
                } else {
                    getImageListTask = new GetImageListWallbase(listener);
                }

                getImageListTask.execute(finalUrl);
            }
        }
    }

    /**
     * From Jelly Bean on, the GridView reports its column width. On older versions it is derived
     * from the width: n columns and n-1 gaps fill the view. For example, width 1000, spacing 8 and
     * 4 columns give (1000 + 8) / 4 - 8 = 244, and 4 × 244 + 3 × 8 = 1000.
     */
    private int getColumnWidth(Context context, GridView gridView) {
        int columnWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        } else {
            Resources r = context.getResources();
            int hSpace = (int) r.getDimension(R.dimen.image_thumbnail_spacing);

            int lPad = 0;
            int rPad = 0;

            int cols = gridView.getNumColumns();
            int width = gridView.getWidth() - lPad - rPad + hSpace;

            columnWidth = width / cols - hSpace;
        }
        return columnWidth;
    }

    /**
     * Cancels any running load and clears the loading flags. With clearList, the list empties and
     * paging restarts at page 1. Without it, the list and page stay as they are, the visible
     * positions are marked for a forced thumbnail reload, and the next page is appended.
     */
    public void refresh(boolean clearList) {
        setErrorMode(false);
        if (getImageListTask != null) {
            getImageListTask.cancel(true);
        }
        isLoading = false;
        blockLoading = false;

        if (clearList) {
            dontUseTagForThose = null;
            list.clear();
            page = 1;
        } else {
            dontUseTagForThose = new ArrayList<Integer>();
            // Marks every visible position inclusively, for example 10 to 21 gives 12 entries.
            // getView removes each entry after reloading it once.
            for (int i = gridView.getFirstVisiblePosition();
                 i <= gridView.getLastVisiblePosition(); i++) {
                dontUseTagForThose.add(i);
            }
        }
        refreshDisplay();
        loadNextPage();
    }

    protected void refreshDisplay() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The subclass supplies the search URL. Returning null skips loading.
     */
    abstract WallhavenPageUrl getWallhavenUrl();

    protected boolean isAllowedToLoad() {
        // Loading is allowed only when all three flags are clear.
        return !isInError && !isLoading && !blockLoading;
    }

    /**
     * Show the progress bar.
     */
    private void showLoadingIndicator() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the progress bar.
     */
    private void hideLoadingIndicator() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Entering the error state slides the frame up from screenHeight to 0 and makes it visible
     * when the animation starts. Leaving it slides the frame down and hides it when the animation
     * ends. If the state does not change, only the visibility is set.
     */
    private void setErrorMode(final boolean isInError) {
        final int visibility = isInError ? View.VISIBLE : View.GONE;
        final boolean previousIsInError = this.isInError;
        this.isInError = isInError;
        // Don't animate if it is useless to do so.
        if (previousIsInError != isInError) {

            // Cancels a slide still running from an earlier change so two animations do not
            // overlap.
            errorFrame.clearAnimation();

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (isInError) {
                        errorFrame.setVisibility(visibility);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!isInError) {
                        errorFrame.setVisibility(visibility);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            float fromYDelta = isInError ? screenHeight : 0;
            float toYDelta = isInError ? 0 : screenHeight;
            BaseInterpolator interpolator = isInError ? new AccelerateInterpolator()
                    : new DecelerateInterpolator();
            TranslateAnimation animation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
            animation.setInterpolator(interpolator);
            animation.setAnimationListener(listener);
            // The slide lasts one second.
            animation.setDuration(1000);

            errorFrame.startAnimation(animation);

        } else {
            errorFrame.setVisibility(visibility);
        }
    }

    /**
     * An overloaded method that can set the error message.
     *
     * @param isInError The new system state.
     * @param message   The new error message.
     */
    private void setErrorMode(boolean isInError, String message) {
        lastErrorMessage = message;
        errorMessage.setText(message);
        setErrorMode(isInError);
    }

    /**
     * Allows an interaction in this fragment to be communicated to the
     * containing activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isAdded()) {
            Intent intent = new Intent(getActivity(), Gallery.class);

            ImageView thumbnail = (ImageView) view.findViewById(R.id.imageView);

            // The state travels through the Data singleton rather than the intent, so the gallery
            // can use the list, page and URL to load more pages itself.
            ImageListState currentState = new ImageListState(list, page, position,
                    getWallhavenUrl(), useCache);

            Log.d(TAG, String.format("Passing position %s to Gallery", position));

            Data.getInstance().setLastState(currentState);

            try {
                // The tapped thumbnail's bitmap is attached as an extra. If the ImageView still
                // holds a drawable that is not a BitmapDrawable, such as the placeholder, the cast
                // fails and the gallery opens without it.
                intent.putExtra("bitmap", ((BitmapDrawable) thumbnail.getDrawable())
                        .getBitmap());
            } catch (ClassCastException e) {
            } catch (Exception e) {
                Log.e(TAG, "Failed to attach bitmap to intent.", e);
            }

            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Loads when the last visible item is within one screenful of the end. For example, first
        // 20, visible 12 and total 40 give 32 > 28, so the next page loads. totalItemCount
        // includes any header view.
        if (isAllowedToLoad() && firstVisibleItem + visibleItemCount >
                totalItemCount - visibleItemCount) {
            loadNextPage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_CODE_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    ImageListState state = Data.getInstance().getLastState();
                    if (state != null) {
                        // ArrayList.clone makes a shallow copy, so clearing Data afterwards leaves
                        // this list intact.
                        list = (ArrayList<WallbaseImage>) state.getList().clone();
                        final int position = state.getPosition();
                        page = state.getCurrentPage();
                        Data.getInstance().clearAllData();

                        Log.d(TAG, String.format("Scrolling to position %s", position));

                        adapter.notifyDataSetChanged();

                        if (gridView != null) {
                            // Posted so the selection is applied after the grid has taken in the
                            // adapter change.
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.setSelection(position);
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private class GridAdapter extends BaseAdapter {

        public GridAdapter() {
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                return list.get(position);

            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "IndexOutOfBoundsException", e);
                return list.get(list.size() - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                return list.get(position).getId();

            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "IndexOutOfBoundsException", e);
                return list.get(list.size() - 1).getId();
            }
        }

        /**
         * Each row keeps a Holder in its tag, and the ImageView keeps the URL it last loaded. A
         * recycled row already showing the same URL is returned untouched unless refresh marked
         * its position. In that case the mark is removed and the thumbnail reloads once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This Holder is replaced by the row's own when convertView is reused.
            Holder holder = new Holder();

            View v = convertView;
            String src = list.get(position).getSrcThumbnail();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(R.layout.part_grid_item, parent, false);
                ViewGroup container = (ViewGroup) v.findViewById(R.id.container);
                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                holder.container = container;
                holder.imageView = imageView;

                v.setTag(holder);

            } else {
                holder = (Holder) v.getTag();

                String shownSrc = (String) holder.imageView.getTag();
                if (shownSrc.equals(src)) {
                    if (dontUseTagForThose == null || !dontUseTagForThose.contains(position)) {
                        return v;
                    } else {
                        dontUseTagForThose.remove((Integer) position);
                    }
                }
            }

            Picasso.with(getActivity()).load(src).placeholder(R.drawable.image_placeholder).error(R.drawable.cross).into(holder.imageView);
            // Records the loaded URL so later getView calls can skip reloading the same thumbnail.
            holder.imageView.setTag(src);

            return v;
        }

    }

    private class Holder {
        ViewGroup container;
        ImageView imageView;
    }

}
