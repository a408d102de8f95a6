/*
 * Supplies the grid for the random section. It turns off the base grid's cache flag, gives the
 * grid a blue selector, and builds its page URL from the user's settings with sorting forced to
 * random.
 */
package com.pelrirex.wallbase.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.utils.SettingsTools;

public class RandomGridFragment extends GridFragment {

    public static GridFragment newInstance() {
        return new RandomGridFragment();
    }

    public RandomGridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the inherited cache flag once the base class's onCreate has run.
        useCache = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        gridView.setSelector(R.drawable.button_blue);
        return v;
    }

    @Override
    WallhavenPageUrl getWallhavenUrl() {
        // Stays null when the fragment is not attached, since the settings are read through the
        // hosting activity.
        WallhavenPageUrl result = null;
        if(isAdded()) {
            result = SettingsTools.buildWallhavenUrlFromSettings(getActivity());
            result.setSorting(WallhavenPageUrl.WallhavenSorting.RANDOM);
        }
        return result;
    }
}
