/*
 * Robolectric tests for the Home activity. They cover the drawer rows, which section is shown,
 * toolbar and status bar colours, state kept across recreation, Back handling, refresh with error
 * frames, and paging. rowTitle reads a drawer row's text by asking the adapter for a new row view,
 * and section finds a grid fragment by its tag. Server failures are staged with useServer, and
 * each server is stopped in a finally block. online() then returns the app to normal loading.
 */
package com.pelrirex.wallbase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.wallbase.AppTest;
import com.pelrirex.wallbase.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    private static String rowTitle(ListView list, int row) {
        // Passing null as the convert view makes the adapter build a fresh row, so the title can
        // be read without laying out the list.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.textView)).getText().toString();
    }

    private static GridFragment section(Home home, String tag) {
        return (GridFragment) home.getFragmentManager().findFragmentByTag(tag);
    }

    /** Home opens with its toolbar and drawer, on the Toplist grid. */
    @Test
    public void opensOnToplist() throws Exception {
        Home home = startHome().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertEquals("Toplist", toolbar.getTitle());
        ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
        // Only the four sections are in the main list. Settings sits in the separate secondary
        // list.
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Toplist", rowTitle(drawer, 0));
        assertEquals("Latest", rowTitle(drawer, 1));
        assertEquals("Random", rowTitle(drawer, 2));
        assertEquals("Search", rowTitle(drawer, 3));
        ListView secondary = (ListView) home.findViewById(R.id.drawer_list_secondary);
        assertEquals("Settings", rowTitle(secondary, 0));
        GridFragment toplist = section(home, "TOPLIST");
        assertTrue(toplist instanceof ToplistGridFragment);
        assertTrue(toplist.isVisible());
        assertEquals(24, toplist.list.size());

        // Settings is opened with a plain startActivity, so getNextStartedActivity finds it and
        // the for-result variant would not.
        secondary.performItemClick(null, 0, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sections keep their grids, take their colours, survive recreation; Back opens the drawer, then leaves. */
    @Test
    public void drawerNavigation() throws Exception {
        ActivityController<Home> controller = startHome();
        final Home first = controller.get();
        GridFragment toplist = section(first, "TOPLIST");
        ListView drawer = (ListView) first.findViewById(R.id.drawer_list);

        drawer.performItemClick(null, 1, 1);
        // Checks for null first, because the Latest fragment is missing until its transaction has
        // run.
        waitFor(() -> section(first, "LATEST") != null && section(first, "LATEST").list.size() == 24);
        Home home = first;
        // Leaving a section hides its fragment instead of removing it, and the assertSame after
        // switching back depends on this.
        assertTrue(toplist.isHidden());
        assertEquals("Latest", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        TransitionDrawable background = (TransitionDrawable) home.findViewById(R.id.toolbar).getBackground();
        // Layer 1 of the TransitionDrawable is the colour the toolbar fades to, here Latest's
        // green. The status bar takes the dark shade.
        assertEquals(home.getResources().getColor(R.color.hexagon_green),
                ((ColorDrawable) background.getDrawable(1)).getColor());
        assertEquals(home.getResources().getColor(R.color.hexagon_green_dark),
                home.getWindow().getStatusBarColor());

        drawer.performItemClick(null, 0, 0);
        shadowOf(home.getMainLooper()).idle();
        assertSame(toplist, section(home, "TOPLIST"));
        assertTrue(toplist.isVisible());
        // Toplist keeps all 24 items after being shown again, so returning to a section does not
        // reload it.
        assertEquals(24, toplist.list.size());

        drawer.performItemClick(null, 2, 2);
        // recreate destroys this activity and builds a new one. Views and fragments must then be
        // fetched again through controller.get().
        controller.recreate();
        home = controller.get();
        assertEquals("Random", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        assertTrue(section(home, "RANDOM").isVisible());
        // The selected section and the hidden state of the others survive recreation.
        assertTrue(section(home, "TOPLIST").isHidden());

        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        View drawerLeft = home.findViewById(R.id.drawer_left);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back opens the drawer and does not finish the activity.
        waitFor(() -> drawerLayout.isDrawerOpen(drawerLeft));
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the drawer open, a second Back finishes Home.
        assertTrue(home.isFinishing());
    }

    /** Refresh reloads the shown section; a failed load shows the error frame, whose Retry loads again. */
    @Test
    public void refreshAndErrors() throws Exception {
        Home home = startHome().get();
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        shadowOf(home.getMainLooper()).idle();
        GridFragment latest = section(home, "LATEST");
        waitFor(() -> latest.list.size() == 24);
        View errorFrame = latest.getView().findViewById(R.id.errorFrame);
        TextView errorMessage = (TextView) latest.getView().findViewById(R.id.errorMessage);
        View retry = latest.getView().findViewById(R.id.buttonRefresh);

        shadowOf(home).clickMenuItem(R.id.refresh);
        // A menu refresh empties the list at once, before the new page arrives.
        assertEquals(0, latest.list.size());
        waitFor(() -> latest.list.size() == 24);

        // The server is stopped in finally so that a failed assertion does not leave it answering
        // later requests.
        HttpServer down = useServer(503, "down");
        try {
            shadowOf(home).clickMenuItem(R.id.refresh);
            waitFor(() -> latest.isInError);
            // A 503 reply shows error_wallbase_down, while the 500 reply below gets the generic
            // error_default.
            assertEquals(home.getString(R.string.error_wallbase_down), errorMessage.getText().toString());
            waitFor(() -> errorFrame.getVisibility() == View.VISIBLE);
        } finally {
            down.stop(0);
        }
        HttpServer broken = useServer(500, "broken");
        try {
            retry.performClick();
            waitFor(() -> latest.isInError);
            assertEquals(home.getString(R.string.error_default), errorMessage.getText().toString());
        } finally {
            broken.stop(0);
        }

        // Normal loading must be restored first, or Retry would fail again and the error frame
        // would stay visible.
        online();
        retry.performClick();
        waitFor(() -> !latest.isInError && latest.list.size() == 24);
        waitFor(() -> errorFrame.getVisibility() == View.GONE);
    }

    /** Scrolling near the end loads the next page; an empty page ends the listing. */
    @Test
    public void paging() throws Exception {
        Home home = startHome().get();
        GridFragment toplist = section(home, "TOPLIST");
        // Each scroll to the last item asks for one more page. The list grows from 24 to 48, then
        // to 55, and the second step adds only 7 items.
        for (int expected : new int[]{48, 55}) {
            toplist.gridView.setSelection(toplist.list.size() - 1);
            waitFor(() -> toplist.list.size() == expected);
        }
        // Index 54 is the last of the 55 items. Scrolling there asks for another page, which comes
        // back empty and sets blockLoading, so the size stays at 55.
        toplist.gridView.setSelection(54);
        waitFor(() -> toplist.blockLoading);
        assertEquals(55, toplist.list.size());
    }
}
