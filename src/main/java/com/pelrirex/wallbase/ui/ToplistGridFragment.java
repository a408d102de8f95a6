/*
 * Shows the top-list grid: the inherited GridFragment loads pages from the URL built here, which
 * takes the saved search settings and sorts by views. Unlike the search grid it turns on useCache,
 * needs no query and uses a red selector.
 */
package com.pelrirex.wallbase.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrirex.wallbase.R;
import com.pelrirex.wallbase.data.WallhavenPageUrl;
import com.pelrirex.wallbase.utils.SettingsTools;

public class ToplistGridFragment extends GridFragment {

    public static GridFragment newInstance() {
        return new ToplistGridFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the parent's onCreate still runs with the previous value.
        useCache = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        gridView.setSelector(R.drawable.button_red);
        return v;
    }

    @Override
    WallhavenPageUrl getWallhavenUrl() {

        // Null while detached, because the settings are read through the activity.
        WallhavenPageUrl result = null;

        if (isAdded()) {
            result = SettingsTools.buildWallhavenUrlFromSettings(getActivity());
            result.setSorting(WallhavenPageUrl.WallhavenSorting.VIEWS);
        }

        return result;
    }
}
