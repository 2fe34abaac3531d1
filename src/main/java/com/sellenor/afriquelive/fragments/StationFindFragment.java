/*
 * Searches stored stations with the text typed into the action bar search view and lists the
 * matches. Metadata for mCode is kept fresh while the fragment runs. Queries go to
 * MyStationDao.findStation, and a single StationAdapter is reused for every result. Each load
 * requests metadata from FeedManager, and every reply re-arms a 30-second timer. When the timer
 * fires, another request is made, so refreshing loops between onStart and onStop while the menu is
 * visible and the looper setting is on.
 */
package com.sellenor.afriquelive.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StationFindFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    private FeedManager mFeedManager;

    List<Station> mStationsList;

    StationAdapter mStationAdapter;

    MyStationDao stationDao;

    /**
     * Set by onStart/onStop (and setMenuVisibility) and checked by the timer runnable; while false,
     * metadata refresh is skipped.
     */
    AtomicBoolean isFragmentVisible = new AtomicBoolean(false);

    int mOffset = 0;

    /**
     * A Handler built without a Looper binds to the constructing thread, so the runnable runs
     * there.
     */
    Handler mMetaTimeoutHandler = new Handler();
    private Runnable mMetaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // When either check fails, no request is made and no reply re-arms the timer, so the
            // loop stops until onStart or another load.
            if (Settings.getInstance(getContext()).isMetaDataLooperEnabled() && isFragmentVisible.get()) {
                updateMeta();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null "code" in saved state wins; arguments are read only on a fresh creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null)
                mCode = savedInstanceState.getString("code");

        } else {
            Bundle data = getArguments();

            if (data != null) {
                if (data.getString("code") != null)
                    mCode = data.getString("code");
            }
        }
    }

    /**
     * Any reply, whatever its code, redraws the rows; it re-arms the timer only while the fragment
     * is shown, so a reply arriving after onStop starts no new run.
     */
    FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {
        @Override
        public void onMetaDataReceived(String code, Map<String, String> meta) {
            if (isFragmentVisible.get())
                restartMetadataTimer();
            if (mStationAdapter != null)
                mStationAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_station_find);

        mFeedManager = new FeedManager(getActivity());

        stationDao = new MyStationDao(getActivity());
        // Makes the system call onCreateOptionsMenu, where the search view is wired up.
        setHasOptionsMenu(true);


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);
    }

    /*****
     * Tracks whether the fragment is currently visible to the user.
     *
     * @param isVisibleToUser whether the fragment's menu is visible
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser)
            isFragmentVisible.set(true);
        else
            isFragmentVisible.set(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        isFragmentVisible.set(isMenuVisible());

        restartMetadataTimer();
    }

    @Override
    public void onStop() {
        // Removes the pending run, so no refresh fires while stopped.
        stopMetadataTimer();
        isFragmentVisible.set(false);
        super.onStop();
    }

    private void restartMetadataTimer() {
        // Clearing first keeps at most one pending run; replies at 0s and 10s leave a single run
        // due at 40s.
        stopMetadataTimer();
        mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
    }

    private void stopMetadataTimer() {
        mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
    }

    @Override
    protected void loadFragment(Bundle b) {
        // An existing list is kept across reloads; the first load gets an empty list.
        if (mStationsList == null) {
            mStationsList = new LinkedList<>();
        }

        loadOnAdapter();
    }

    /**
     * A null or empty result still replaces mStationsList, but the adapter is not given it and
     * false is returned.
     */
    protected synchronized boolean findStation(String search) {
        mStationsList = stationDao.findStation(search);
        if (mStationsList != null && ! mStationsList.isEmpty()) {
            loadOnAdapter();
            return true;
        }
        return false;
    }

    private void updateMeta() {
        if (mFeedManager != null)
            mFeedManager.getMetaData(mCode, mMetaDataListener);
    }

    private void loadOnAdapter() {
        // Returns early when detached, since the adapter needs the activity.
        if (getActivity() == null)
            return;

        // The adapter is created once and later only given new lists.
        if (mStationAdapter == null) {
            mStationAdapter = new StationAdapter(getActivity(), mStationsList, null);
        } else {
            mStationAdapter.setList(mStationsList);
        }

        mListLayout.setAdapter(mStationAdapter);
        mStationAdapter.notifyDataSetChanged();
        updateMeta();
    }

    @Override
    public void refresh() {
        if (mStationAdapter != null)
            mStationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.station_find_menu, menu);

        if (mActivity != null) {
            if (menu.findItem(R.id.search) != null) {
                final SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
                searchView.setOnQueryTextListener(this);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
                searchView.setOnQueryTextListener(this);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return findStation(s);
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Live search needs more than three characters: "abcd" queries, while "abc" returns false.
        // Submit searches at any length.
        if (s.length() > 3)
            return findStation(s);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && mActivity != null) {
            item.getItemId();
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void handleMessage(int what, Bundle msg) {
        super.handleMessage(what, msg);
    }

    @Override
    public int getTitle() {
        return R.string.title_media;
    }

    @Override
    public int getTitleIcon() {
        return R.mipmap.ic_action_search;
    }
}
