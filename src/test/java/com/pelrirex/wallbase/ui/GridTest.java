/*
 * Robolectric tests for the four grid sections that Home's drawer opens: Toplist, Latest, Random
 * and Search. Each test reaches its section through open, which selects a drawer row, runs pending
 * main-looper work and then looks the fragment up by its tag. Listings are checked as id lists
 * against expectedIds. servedWithoutNetwork separates cached sections from uncached ones by
 * forcing a refresh after offline(). The Search tests drive the field by setting its text and
 * sending the keyboard search action, and they build raw touch events to tap the clear icon or
 * drag the grid.
 */
package com.pelrirex.wallbase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelrirex.wallbase.AppTest;
import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridTest extends AppTest {

    /**
     * Shared by every open call within one test. JUnit 4 makes a new instance for each test
     * method, so each test starts its own Home on its first open.
     */
    private Home home;

    private GridFragment open(int row, String tag) throws Exception {
        if (home == null) {
            home = startHome().get();
        }
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, row, row);
        // Runs the work posted to the main looper, such as the fragment transaction, so the tag
        // lookup below can find the section that was just selected.
        shadowOf(home.getMainLooper()).idle();
        // The result is null if no fragment was added under that tag.
        return (GridFragment) home.getFragmentManager().findFragmentByTag(tag);
    }

    /** Refreshes with the network gone: true when the section still shows its page. */
    private boolean servedWithoutNetwork(final GridFragment fragment) throws Exception {
        offline();
        fragment.refresh(true);
        // Either outcome ends the wait: the error flag or a list that has filled again. The result
        // below reads only the flag.
        waitFor(() -> fragment.isInError || fragment.list.size() > 0);
        return !fragment.isInError;
    }

    /** Toplist lists wallpapers by views, and a repeated page comes from the disk cache. */
    @Test
    public void toplistByViewsFromCache() throws Exception {
        GridFragment toplist = open(0, "TOPLIST");
        assertEquals(expectedIds(8, null), ids(toplist.list));
        assertTrue(servedWithoutNetwork(toplist));
        // The same ids after the offline refresh show that the cached page matches the one that
        // came from the network.
        assertEquals(expectedIds(8, null), ids(toplist.list));
    }

    /** Latest lists wallpapers by date added, never cached. */
    @Test
    public void latestByDateNeverCached() throws Exception {
        final GridFragment latest = open(1, "LATEST");
        // Latest loads after open returns, so the test waits for 24 items before it compares ids.
        waitFor(() -> latest.list.size() == 24);
        assertEquals(expectedIds(10, null), ids(latest.list));
        // An offline refresh of Latest ends in error, which shows it keeps no copy on disk.
        assertFalse(servedWithoutNetwork(latest));
    }

    /** Random lists wallpapers in a random order, never cached. */
    @Test
    public void randomNeverCached() throws Exception {
        final GridFragment random = open(2, "RANDOM");
        waitFor(() -> random.list.size() == 24);
        List<Integer> first = ids(random.list);
        random.refresh(true);
        waitFor(() -> random.list.size() == 24);
        // Two loads in a row must differ in order.
        assertNotEquals(first, ids(random.list));
        // The random page must also differ from Toplist's order.
        assertNotEquals(expectedIds(8, null), first);
        assertFalse(servedWithoutNetwork(random));
    }

    private static void search(EditText field, String query) {
        // Setting the text alone starts nothing. onEditorAction passes IME_ACTION_SEARCH to the
        // field's OnEditorActionListener, as the keyboard's search key would.
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now, and metaState is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A sent query lists its matches by relevance, and a tapped result opens that wallpaper. */
    @Test
    public void searchByQuery() throws Exception {
        final GridFragment search = open(3, "SEARCH");
        // Search shows nothing and loads nothing until a query is sent.
        assertTrue(search.list.isEmpty());
        assertFalse(search.isLoading);
        EditText field = (EditText) search.getView().findViewById(R.id.searchField);
        search(field, "nature");
        waitFor(() -> search.list.size() > 0 && !search.isLoading);
        assertEquals(expectedIds(8, "nature"), ids(search.list));

        int columns = search.gridView.getNumColumns();
        // Taps grid position columns + 1 but expects list index 1. With 3 columns that is position
        // 4 mapping to index 1, so grid positions are offset by one full row of columns.
        search.gridView.performItemClick(search.gridView.getChildAt(columns + 1), columns + 1, 0);
        assertEquals(1, Data.getInstance().getLastState().getPosition());
        // getNextStartedActivityForResult removes the intent it returns, so the null check after
        // the next tap sees only what that tap started.
        assertEquals(Gallery.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        search.gridView.performItemClick(search.gridView.getChildAt(0), 0, 0);
        // A tap on position 0, in the offset first row, opens nothing.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    /** Empty or unchanged queries load nothing, the clear icon empties the field, a query without match says so. */
    @Test
    public void searchFieldRules() throws Exception {
        final GridFragment search = open(3, "SEARCH");
        final EditText field = (EditText) search.getView().findViewById(R.id.searchField);
        // A query of only spaces must not start a load.
        search(field, "   ");
        assertFalse(search.isLoading);
        search(field, "city");
        waitFor(() -> search.list.size() > 0 && !search.isLoading);
        int found = search.list.size();
        // "city " trims to the query already shown, so neither the list nor the loading flag may
        // change.
        search(field, "city ");
        assertEquals(found, search.list.size());
        assertFalse(search.isLoading);

        // Two pixels in from the right edge and halfway down, where the clear icon is expected.
        float x = field.getWidth() - 2;
        float y = field.getHeight() / 2f;
        field.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The field is cleared only after the full down-and-up pair.
        field.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals("", field.getText().toString());

        search(field, "zzzz");
        // A query with no match ends by setting blockLoading, not by filling the list, so the wait
        // is on that flag.
        waitFor(() -> search.blockLoading);
        assertTrue(search.list.isEmpty());
        assertEquals(home.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
    }

    /** The search bar slides away as the grid scrolls. */
    @Test
    public void searchBarSlidesAway() throws Exception {
        final GridFragment search = open(3, "SEARCH");
        search(((EditText) search.getView().findViewById(R.id.searchField)), "city");
        waitFor(() -> search.list.size() > 0 && !search.isLoading);
        FrameLayout bar = (FrameLayout) search.getView().findViewById(R.id.searchContainer);
        search.gridView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 400));
        search.gridView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        search.gridView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100));
        // measure(0, 0) passes UNSPECIFIED specs, so the bar reports its full natural height even
        // though no layout pass has run.
        bar.measure(0, 0);
        // A top margin equal to minus that height puts the whole bar above the fragment's top.
        assertEquals(-bar.getMeasuredHeight(), ((FrameLayout.LayoutParams) bar.getLayoutParams()).topMargin);
    }
}
