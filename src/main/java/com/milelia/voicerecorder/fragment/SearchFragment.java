/*
 * Shows a search screen: a toolbar with a back arrow, an expanded SearchView and, as a child
 * fragment, a RecordListFragment made in search mode. Each text change is trimmed and passed to
 * that child's filterRecords, while a submit is consumed with no further action. The back arrow
 * collapses the search view and pops the activity's back stack.
 */
package com.milelia.voicerecorder.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.util.AppUtils;

/**
 * Show a UI with SearchView input
 */
public class SearchFragment extends Fragment {
    /**
     * Kept as a field so onPause and closeSearch can collapse it.
     */
    private SearchView searchView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initSearchView(view);
        // Replace record list
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_layout, RecordListFragment.newInstance(true))
                .commit();
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
    }

    @Override
    public void onPause() {
        SharedPreferences preferences = AppUtils.getPreferences(getActivity());
        boolean appLocked = preferences.getBoolean("enable_app_lock", false);
        // The search view is collapsed on pause only when the app lock preference is on, as
        // RecordListFragment.onPause does with its dialogs.
        if (appLocked) {
            searchView.onActionViewCollapsed();
        }
        super.onPause();
    }

    private void closeSearch() {
        searchView.onActionViewCollapsed();
        // Pops the activity's fragment manager, not this fragment's child manager.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void initSearchView(View view) {
        searchView = (SearchView) view.findViewById(R.id.search);
        // Expanded at once so the field is open without a tap.
        searchView.onActionViewExpanded();
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action; filtering already happens on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The child is looked up on every change, and nothing happens if it is missing or
                // is not a RecordListFragment. Its filterRecords relies on the adapter it builds
                // once its records have loaded.
                Fragment contentFragment = getChildFragmentManager()
                        .findFragmentById(R.id.content_layout);
                if (contentFragment != null && contentFragment instanceof RecordListFragment) {
                    ((RecordListFragment) contentFragment).filterRecords(newText.trim());
                }
                return true;
            }
        });
    }
}
