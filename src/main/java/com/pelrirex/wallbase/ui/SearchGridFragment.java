/*
 * Shows a searchable wallpaper grid: a search field above the inherited grid stores the trimmed
 * query, and getWallhavenUrl combines it with the saved settings and relevance sorting whenever
 * the grid loads. isAllowedToLoad holds loading back until the query is non-empty. A changed query
 * triggers refresh(true), either from the keyboard's search action or, for a query set from
 * outside through setSearchQuery, from onResume. A gesture detector fed from the grid's touch
 * events slides the search container up by lowering its top margin, and onStart resets that margin
 * so the bar is fully shown again.
 */
package com.pelrirex.wallbase.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.ui.widgets.CustomEditText;
import com.pelrirex.wallbase.utils.SettingsTools;
import com.pelrirex.wallbase.utils.Tools;

public class SearchGridFragment extends GridFragment {

    private static final String TAG = "SearchGridFragment";

    private static final String ARG_SEARCH_QUERY = "searchQuery";
    private static final String ARG_IS_SEARCH_FIELD_VISIBLE = "isSearchFieldVisible";

    /**
     * Last submitted or externally set query, trimmed when typed; null until one exists, and it
     * may be empty after an empty submission, in which case isAllowedToLoad stays false.
     */
    private String searchQuery;
    private FrameLayout searchContainer;
    private EditText searchField;
    /**
     * Built in onCreate, but its scroll handler reads searchContainer, which is only set in
     * onCreateView; touches reach it only through the grid's listener, so the view exists by then.
     */
    private GestureDetectorCompat gestureDetector;
    private int searchFieldMargins;
    /**
     * Recomputed on every scroll from the container's measured height; it is the farthest the bar
     * may slide up.
     */
    private int maxSearchBarHeightWithMargins;

    public static GridFragment newInstance() {
        return new SearchGridFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query survives recreation through the bundle written in onSaveInstanceState.
        if (savedInstanceState!=null) {
            searchQuery = savedInstanceState.getString(ARG_SEARCH_QUERY);
            Log.d(TAG, "SearchQuery has been set using savedInstanceState.");
        }

        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            // Only scroll events are used; the return value is ignored by the touch listener,
            // which always lets the grid handle the event.
            @Override
            public boolean onScroll(final MotionEvent motionEventStart, final MotionEvent motionEventScroll, final float distanceX, final float distanceY) {
                handleScroll(motionEventStart, motionEventScroll, distanceX, distanceY);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onFling(MotionEvent motionEventStart, MotionEvent motionEventFling, float velocityX, float velocityY) {
                return false;
            }

            // Slides the bar with the finger: distanceY is positive when the content scrolls up,
            // so subtracting it from the top margin moves the bar up, clamped between minus the
            // bar's height and 0. With a 120 px bar: margin 0 and distanceY 30 gives -30; margin
            // -100 and distanceY 40 gives -140, clamped to -120; margin -10 and distanceY -25
            // gives 15, clamped to 0.
            private void handleScroll(final MotionEvent motionEventStart, final MotionEvent motionEventScroll, final float distanceX, final float distanceY) {

                // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the
                // container's natural height rather than its current laid-out size.
                searchContainer.measure(0, 0);
                maxSearchBarHeightWithMargins = searchContainer.getMeasuredHeight();

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchContainer.getLayoutParams();

                float currentTopMargin = lp.topMargin;
                float newTopMargin = currentTopMargin - distanceY;

                if (newTopMargin > 0) {
                    newTopMargin = 0;
                }
                if (newTopMargin <= -maxSearchBarHeightWithMargins) {
                    newTopMargin = -maxSearchBarHeightWithMargins;
                }

                // The margin must be an int, so the float is rounded; setting the params again
                // makes the layout apply the new margin.
                lp.setMargins(0, Math.round(newTopMargin), 0, 0);
                searchContainer.setLayoutParams(lp);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The container comes from the inherited layout and is made visible only in this subclass.
        searchContainer = (FrameLayout) v.findViewById(R.id.searchContainer);
        searchContainer.setVisibility(View.VISIBLE);

        searchField = (EditText) v.findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {

                boolean handled = false;

                // Both the IME search action and an Enter key submit; && binds tighter than ||, so
                // the null check guards only the key-code test.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || keyEvent!=null && keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    final String previousSearchQuery = searchQuery;
                    searchQuery = String.valueOf(textView.getText()).trim();
                    // Refreshes only for a non-empty query that differs from the previous one, so
                    // resubmitting the same text does not reload; an empty submission is still
                    // stored and then blocks loading through isAllowedToLoad.
                    if (!searchQuery.isEmpty() && !searchQuery.equals(previousSearchQuery)) {
                        // search query has changed, refresh
                        refresh(true);
                    }
                    // Focus is cleared first, and the keyboard is hidden 50 ms later; any failure
                    // there, such as getActivity() returning null once detached, is swallowed.
                    searchField.clearFocus();

                    searchField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                            } catch (Exception e) {
                                // ignore keyboard failures
                            }
                        }
                    }, 50);

                    // Returning true consumes the action only for a submission; other editor
                    // actions keep their default handling.
                    handled = true;
                }
                return handled;
            }

        });
        searchField.requestFocus();

        // With no query yet, the field already has focus and the keyboard is opened after a 50 ms
        // delay so the user can type at once.
        if (isAdded() && (searchQuery == null || searchQuery.isEmpty())) {
            searchField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchField, 0);
                    } catch (Exception e) {
                        // ignore keyboard failures
                    }
                }
            }, 50);
        }


        ((CustomEditText) searchField).setDrawableClickListener(new CustomEditText.DrawableClickListener() {

            @Override
            public void onClick(CustomEditText.DrawableClickListener.DrawablePosition target) {
                // Only the right drawable reacts: it empties the field and reopens the keyboard,
                // but leaves searchQuery and the loaded grid unchanged.
                switch (target) {
                    case RIGHT:
                        // clear text in edit text
                        searchField.setText("");
                        searchField.requestFocus();
                        if (isAdded()) {
                            searchField.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(searchField, 0);
                                    } catch (Exception e) {
                                        // ignore keyboard failures
                                    }
                                }
                            }, 50);
                        }
                        break;

                    default:
                        break;
                }
            }

        });

        // Puts the restored query back into the field after recreation.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            searchField.setText(searchQuery);
        }

        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The detector sees events only when the grid has items, so the bar does not slide
                // over an empty grid.
                if (!list.isEmpty()) {
                    gestureDetector.onTouchEvent(motionEvent);
                }

                return false;
            }
        });

        gridView.setSelector(R.drawable.button_orange);

        searchFieldMargins = Math.round(getResources().getDimension(R.dimen.default_margin));


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start shows the bar fully again by zeroing its top margin, whatever scroll offset
        // it had.
        reinitSearchFieldPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles a query set through setSearchQuery while the fragment was paused: when it
        // differs from the field's trimmed text, the field is updated and the grid refreshed. The
        // null checks cover a resume before any query or view exists.
        if (searchQuery!=null && searchField!=null && !searchQuery.isEmpty() && !searchQuery.equals(searchField.getText().toString().trim())) {
            searchField.setText(searchQuery);
            // search query has changed, refresh
            refresh(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the query is saved; the field text is restored from it and the bar offset is reset
        // in onStart.
        outState.putString(ARG_SEARCH_QUERY, searchQuery);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Refocuses the field each time the fragment is shown again.
            searchField.requestFocus();
        }
    }

    @Override
    WallhavenPageUrl getWallhavenUrl() {

        // Null while detached, since the settings are read through the activity; otherwise the
        // saved settings with relevance sorting and the current query.
        WallhavenPageUrl result = null;

        if (isAdded()) {
            result = SettingsTools.buildWallhavenUrlFromSettings(getActivity());
            result.setSorting(WallhavenPageUrl.WallhavenSorting.RELEVANCE);
            result.setQuery(searchQuery);
        }

        return result;
    }

    @Override
    protected View getHeaderView() {
        TextView result;
        if (isAdded()) {
            result = new TextView(getActivity());
            result.setText("");
            result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty 80 dp header row at the top of the grid; null while detached.
            result.setHeight(Tools.getPixelsFromDp(getActivity(), 80));
        } else {
            result = null;
        }
        return result;
    }

    private void reinitSearchFieldPosition() {
        if (searchContainer!=null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchContainer.getLayoutParams();
            lp.setMargins(0, 0 , 0, 0);
            searchContainer.setLayoutParams(lp);
        }
    }

    @Override
    protected boolean isAllowedToLoad() {
        // Adds the requirement of a non-empty query to the parent's own conditions.
        return super.isAllowedToLoad() && searchQuery != null && !searchQuery.isEmpty();
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Does not reload; onResume, which follows the activity's onNewIntent, compares the new value
     * with the field and refreshes.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

}
