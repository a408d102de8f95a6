/*
 * Hosts the main screen, which has a toolbar, a left navigation drawer with two lists, and a
 * content frame that holds one grid fragment per wallpaper section. Drawer clicks, a search intent
 * and state restore all go through goToSection. That method hides the previous section's fragment,
 * shows or adds the target fragment tagged by the section's string, and updates currentSection. It
 * then refreshes the drawer highlight, the title and the toolbar and status bar colours.
 * currentSection is shared state read by the adapter, the refresh action and onSaveInstanceState,
 * and it must be set before goToSection runs because that method reads it first.
 */
package com.pelrirex.wallbase.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.WallbaseSection;

import java.util.ArrayList;

public class Home extends ActionBarActivity {

    private static final String TAG = "Home";
    /**
     * Bundle key under which the current section's string form is saved and read back on
     * recreation.
     */
    private static final String ARG_SECTION = "section";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private ListView drawerListSecondary;
    private ViewGroup drawerLeft;

    /**
     * Title shown while the drawer is closed; it is recomputed from currentSection on each section
     * change.
     */
    private CharSequence title;
    /**
     * Title shown while the drawer is open.
     */
    private CharSequence drawerTitle;

    /**
     * Section whose fragment is visible; it also decides which primary drawer row is highlighted
     * and which fragment the refresh action targets.
     */
    private WallbaseSection currentSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        title = getString(R.string.app_name);
        drawerTitle = getString(R.string.navigation);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLeft = (ViewGroup) findViewById(R.id.drawer_left);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerListSecondary = (ListView) findViewById(R.id.drawer_list_secondary);

        // Wires the toolbar's navigation button to the drawer; its callbacks swap the title and
        // call invalidateOptionsMenu so onPrepareOptionsMenu can hide or show the refresh item.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(title);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(drawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Row order here must match the click switch below (index 0 TOPLIST, 1 LATEST, 2 RANDOM, 3
        // SEARCH), and the highlight in getView compares the row index with
        // currentSection.getPosition().
        final ArrayList<DrawerItem> drawerItemList = new ArrayList<DrawerItem>();
        drawerItemList.add(new DrawerItem(WallbaseSection.getTitleFromWallbaseSection(this,WallbaseSection.TOPLIST),R.color.hexagon_red,R.drawable.ic_star_white_24dp,false));
        drawerItemList.add(new DrawerItem(WallbaseSection.getTitleFromWallbaseSection(this,WallbaseSection.LATEST),R.color.hexagon_green,R.drawable.ic_access_time_white_24dp,false));
        drawerItemList.add(new DrawerItem(WallbaseSection.getTitleFromWallbaseSection(this,WallbaseSection.RANDOM),R.color.hexagon_blue,R.drawable.ic_shuffle_white_24dp,false));
        drawerItemList.add(new DrawerItem(WallbaseSection.getTitleFromWallbaseSection(this,WallbaseSection.SEARCH),R.color.hexagon_orange,R.drawable.ic_search_white_24dp,false));

        final ArrayList<DrawerItem> drawerItemSecondaryList = new ArrayList<DrawerItem>();
        // The settings row passes -1 as its colour, which getView treats as no colour, and is
        // flagged secondary so it uses the secondary row layout.
        drawerItemSecondaryList.add(new DrawerItem(getString(R.string.action_settings), -1, R.drawable.ic_settings_white_24dp,true));

        drawerList.setAdapter(new DrawerItemAdapter(drawerItemList));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Indexes outside 0..3 change nothing, but the drawer still closes.
                switch (i) {
                    case 0:
                        goToSection(WallbaseSection.TOPLIST);
                        break;
                    case 1:
                        goToSection(WallbaseSection.LATEST);
                        break;
                    case 2:
                        goToSection(WallbaseSection.RANDOM);
                        break;
                    case 3:
                        goToSection(WallbaseSection.SEARCH);
                        break;
                    default:
                        break;
                }
                drawerLayout.closeDrawers();
            }
        });

        drawerListSecondary.setAdapter(new DrawerItemAdapter(drawerItemSecondaryList));
        drawerListSecondary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only row 0 exists; the drawer is closed before the settings screen is started.
                switch(i) {
                    case 0:
                        drawerLayout.closeDrawers();
                        Intent intent = new Intent(Home.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the saved string is compared with each section's string; any value
        // matching none of LATEST, RANDOM or SEARCH falls back to TOPLIST.
        if (savedInstanceState != null) {
            String section = savedInstanceState.getString(ARG_SECTION);
            if (section.equals(WallbaseSection.LATEST.toString())) {
                currentSection = WallbaseSection.LATEST;
            } else if (section.equals(WallbaseSection.RANDOM.toString())) {
                currentSection = WallbaseSection.RANDOM;
            } else if (section.equals(WallbaseSection.SEARCH.toString())) {
                currentSection = WallbaseSection.SEARCH;
            } else {
                currentSection = WallbaseSection.TOPLIST;
            }
            title = WallbaseSection.getTitleFromWallbaseSection(this, currentSection);            
            syncTitle();
        } else {
            currentSection = WallbaseSection.TOPLIST;
        }
        // Called in both branches. After a restore the tagged fragment is looked up first, so an
        // existing one is shown rather than added again. On first launch currentSection already
        // equals the target, so nothing is hidden and the toolbar fades between the same colour.
        goToSection(currentSection);

        // Hides every added section fragment other than the current one, covering fragments this
        // goToSection call did not touch, such as ones brought back by the FragmentManager.
        syncFragmentsVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a string so onCreate can map it back to a section.
        outState.putString(ARG_SECTION, currentSection.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        /*
         * Handles an intent carrying a search query.
         */
        if (intent != null) {
            // A non-empty "query" extra switches to SEARCH and hands the query to its fragment; a
            // missing or empty one leaves the screen as it is.
            String imageSearchQuery = intent.getStringExtra("query");
            if (imageSearchQuery != null && !imageSearchQuery.isEmpty()) {
                goToSection(WallbaseSection.SEARCH, imageSearchQuery);
            }
        }
    }

    private void goToSection(WallbaseSection section) {
        // Plain section switch with no search query.
        goToSection(section, null);
    }

    private void goToSection(WallbaseSection section, String searchQuery) {
        Log.d(TAG, String.format("go From %s To %s", currentSection.toString(), section.toString()));
 
        // The old section is captured before currentSection is overwritten, so the colour
        // transition can start from its colour.
        WallbaseSection sectionFrom = currentSection;
        WallbaseSection sectionTo = section;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Switching to the same section hides nothing, so tapping the current row only re-shows
        // its fragment.
        if(currentSection != section){
            Fragment fragmentFrom = fragmentManager.findFragmentByTag(currentSection.toString());
            if(fragmentFrom != null){
                fragmentTransaction.hide(fragmentFrom);
            }
        }

        // Fragments are looked up by the section's string tag, so each section keeps one fragment
        // across switches and a new one is created only when none is found.
        Fragment fragmentTo = fragmentManager.findFragmentByTag(section.toString());
        if(fragmentTo == null) {
            fragmentTo = GridFragment.newInstance(section);
        }

        // A query is applied only for SEARCH, and the cast requires the fragment under that tag to
        // be a SearchGridFragment.
        if(section == WallbaseSection.SEARCH && searchQuery != null && !searchQuery.isEmpty()) {
            ((SearchGridFragment)fragmentTo).setSearchQuery(searchQuery);
            Log.d(TAG, "Setting searchQuery via intent.");
        }
        
        // An already added fragment is just shown; otherwise it is added to content_frame under
        // the section tag so later lookups find it.
        if (fragmentTo.isAdded()) {
            fragmentTransaction.show(fragmentTo);
        } else {
            fragmentTransaction.add(R.id.content_frame, fragmentTo, section.toString());
        }

        fragmentTransaction.commit();

        // Updating currentSection here is what lets syncDrawerMenu move the bold row and what
        // onSaveInstanceState will store.
        currentSection = section;

        syncDrawerMenu();
        title = WallbaseSection.getTitleFromWallbaseSection(this, currentSection);
        syncTitle();

        animateToolBarBackgroundColor(sectionFrom, sectionTo);
    }

    /**
     * Builds one transaction that hides each section fragment that exists, is added and is not
     * currentSection; the current fragment is left untouched.
     */
    private void syncFragmentsVisibility(){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragmentTopList = fragmentManager.findFragmentByTag(WallbaseSection.TOPLIST.toString());
        Fragment fragmentLatest = fragmentManager.findFragmentByTag(WallbaseSection.LATEST.toString());
        Fragment fragmentRandom = fragmentManager.findFragmentByTag(WallbaseSection.RANDOM.toString());
        Fragment fragmentSearch = fragmentManager.findFragmentByTag(WallbaseSection.SEARCH.toString());

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(currentSection != WallbaseSection.TOPLIST && fragmentTopList != null && fragmentTopList.isAdded()){
            fragmentTransaction.hide(fragmentTopList);
        }
        if(currentSection != WallbaseSection.LATEST && fragmentLatest != null && fragmentLatest.isAdded()){
            fragmentTransaction.hide(fragmentLatest);
        }
        if(currentSection != WallbaseSection.RANDOM && fragmentRandom != null && fragmentRandom.isAdded()){
            fragmentTransaction.hide(fragmentRandom);
        }
        if(currentSection != WallbaseSection.SEARCH && fragmentSearch != null && fragmentSearch.isAdded()){
            fragmentTransaction.hide(fragmentSearch);
        }
        fragmentTransaction.commit();
    }

    /**
     * Chooses the drawer title while the left drawer is open and the section title otherwise; any
     * exception is logged instead of thrown.
     */
    private void syncTitle() {
        try {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerLeft)) {
                getSupportActionBar().setTitle(drawerTitle);
            } else {
                getSupportActionBar().setTitle(title);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when syncTitle.", e);
        }
    }

    /**
     * notifyDataSetChanged makes the primary list redraw its rows, and getView then bolds the row
     * for the new currentSection.
     */
    private void syncDrawerMenu() {
        BaseAdapter adapter = (BaseAdapter) drawerList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cross-fades the toolbar background from the old section's colour drawable to the new one
     * over 300 ms; for example, going from TOPLIST to LATEST fades between those two section
     * colours. Each call sets a new TransitionDrawable as the background.
     */
    private void animateToolBarBackgroundColor(WallbaseSection sectionFrom, WallbaseSection sectionTo) {
        if (toolbar != null) {
            Drawable[] drawables = new Drawable[]{
                    WallbaseSection.getColorFromWallbaseSection(Home.this, sectionFrom),
                    WallbaseSection.getColorFromWallbaseSection(Home.this, sectionTo)
            };
            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);

            // setBackground exists only from API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.setBackground(transitionDrawable);
            } else {
                //noinspection deprecation
                toolbar.setBackgroundDrawable(transitionDrawable);
            }
            transitionDrawable.startTransition(300);

            // On API 21 and later the status bar takes the new section's dark colour.
            // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared, so the flags are changed first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(WallbaseSection.getDarkColorResourceFromWallbaseSection(this, sectionTo));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after restore so the toggle icon matches whether the drawer came back
        // open or closed.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh is hidden while the drawer is open; the drawer callbacks invalidate the menu so
        // this runs again on each open and close.
        boolean isDrawerOpen = drawerLayout.isDrawerOpen(drawerLeft);
        menu.findItem(R.id.refresh).setVisible(!isDrawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Re-applies the title and the drawer highlight each time the activity starts.
        syncTitle();
        syncDrawerMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The toggle gets first chance so the navigation button opens or closes the drawer; only
        // items it does not consume reach the switch.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.refresh:
                    // Refresh targets the fragment tagged with the current section, cast to
                    // GridFragment; nothing happens if no such fragment is found.
                    GridFragment fragment = (GridFragment) getFragmentManager().findFragmentByTag(currentSection.toString());
                    if (fragment != null) {
                        fragment.refresh(true);
                    }
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so it can update its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // Back opens the drawer when it is closed; a second Back, with the drawer open,
            // finishes the activity. The event counts as handled in both cases.
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout != null && drawerLeft != null && !drawerLayout.isDrawerOpen(drawerLeft)) {
                    drawerLayout.openDrawer(drawerLeft);
                } else {
                    finish();
                }
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * One drawer row: a title, a colour resource for its strip (-1 for none), an icon resource,
     * and whether it uses the secondary layout.
     */
    private class DrawerItem {
        private String title;
        private int colorResId;
        private int iconResId;
        private boolean isSecondary;

        private DrawerItem(String title, int colorResId, int iconResId, boolean isSecondary) {
            this.title = title;
            this.colorResId = colorResId;
            this.iconResId = iconResId;
            this.isSecondary = isSecondary;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getColorResId() {
            return colorResId;
        }

        public void setColorResId(int colorResId) {
            this.colorResId = colorResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public boolean isSecondary() {
            return isSecondary;
        }

        public void setSecondary(boolean isSecondary) {
            this.isSecondary = isSecondary;
        }
    }

    /**
     * Caches a row's child views in the row view's tag so recycled rows skip findViewById.
     */
    private class Holder {
        View viewStrip;
        ImageView imageView;
        TextView textView;
    }

    /**
     * Adapter over a fixed list of DrawerItem; the item id is simply the row index.
     */
    private class DrawerItemAdapter extends BaseAdapter {
        ArrayList<DrawerItem> list;

        public DrawerItemAdapter(ArrayList<DrawerItem> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // The fresh Holder is replaced by the cached one when a row is recycled. A recycled
            // row keeps the layout chosen for its first item, which matches here because each list
            // holds only primary or only secondary items.
            Holder holder = new Holder();

            View v = convertView;
            DrawerItem item = list.get(i);

            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (!item.isSecondary()) {
                    v = layoutInflater.inflate(R.layout.part_drawer_item, viewGroup, false);
                } else {
                    v = layoutInflater.inflate(R.layout.part_drawer_item_secondary, viewGroup, false);
                }

                View viewStrip = v.findViewById(R.id.viewStrip);
                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                TextView textView = (TextView) v.findViewById(R.id.textView);

                holder.viewStrip = viewStrip;
                holder.imageView = imageView;
                holder.textView = textView;
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            // Only primary rows with a non-negative colour id colour their strip.
            if (!item.isSecondary() && item.getColorResId() >= 0) {
                holder.viewStrip.setBackgroundColor(getResources().getColor(item.getColorResId()));
            }
            holder.imageView.setImageDrawable(getResources().getDrawable(item.getIconResId()));
            holder.textView.setText(item.getTitle());

            // The primary row whose index equals currentSection.getPosition() gets bold text and a
            // visible strip. Every other row is plain and hides its strip, with a null check for
            // layouts that lack one.
            if (!item.isSecondary() && currentSection.getPosition() == i) {
                holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.viewStrip.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setTypeface(Typeface.DEFAULT);
                if (holder.viewStrip != null) {
                    holder.viewStrip.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }
}
