/*
 * Shows the stations of one category and pages in more as the user scrolls. reload always rebuilds
 * the list from getStations(0), and the scroll listener appends getStations with the current size
 * as offset. When reload finds the list empty and the country has no stored station at all, it
 * downloads the country's stations once in the background, then sets mFetched and reloads.
 * Messages reach msgHandler through sendPrivateInit and are routed by id to reload, a server fetch
 * or a redraw. Favourites are re-read on each resume because the player can change them while the
 * list is hidden.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the radio stations of country mCode for the category "catCode": AL8 the most listened,
 * AL9 the latest, AL10 a random pick, FAV the favourites, any other code all of them. When the
 * database holds no station of the country, it is filled from the server first.
 */
public class StationFragment extends BaseFragment {

    /**
     * When it is null, or any code not handled below, getStations falls back to all the country's
     * stations.
     */
    protected String mCatCode;
    protected List<Station> mStationsList = new ArrayList<>();
    protected StationAdapter mStationAdapter;
    protected MyStationDao stationDao;
    /**
     * Set after the first download, so an empty result shows the message instead of starting the
     * download again; message 302 downloads regardless.
     */
    private boolean mFetched = false;

    public StationFragment() {
    }

    public static BaseFragment newInstance(String param1, Bundle param2) {
        StationFragment fragment = new StationFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a bundle mCatCode stays null and the fragment lists all stations of the country.
        if (mBundle != null) mCatCode = mBundle.getString("catCode");
        stationDao = new MyStationDao(getActivity());
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_station;
    }

    /**
     * The row layout of the list.
     */
    protected int getAdapterRes() {
        // Protected, so a subclass can swap the row layout without changing the adapter code.
        return R.layout.station_item;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mStationAdapter = new StationAdapter(mActivity, mStationsList, listener, getAdapterRes());
        mListLayout.setLayoutManager(mLayoutManager);
        mListLayout.setAdapter(mStationAdapter);
        mListLayout.clearOnScrollListeners();
        mListLayout.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Favourites arrive as one page, and an empty list has not been loaded yet, so
                // neither is paged.
                if (isFavorites() || mStationsList.isEmpty()) return;
                // With 25 stations shown, getStations(25) asks for the page that starts after
                // them.
                final int curSize = mStationsList.size();
                final List<Station> more = getStations(curSize);
                if (more.isEmpty()) return;
                // Appended after the current scroll pass, which may not change the adapter.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mStationsList.addAll(more);
                        mStationAdapter.notifyItemRangeInserted(curSize, more.size());
                    }
                });
            }
        });
    }

    @Override
    protected void loadFragment(Bundle b) {
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favourites change in the player while this list is hidden.
        if (isFavorites() && mStationAdapter != null) reload();
    }

    @Override
    public void refresh() {
        if (mStationAdapter != null) mStationAdapter.notifyDataSetChanged();
    }

    @Override
    public void reload() {
        // The guard stops a reload from the handler or from onResume before initViews or after the
        // fragment has left its activity.
        if (getActivity() == null || mStationAdapter == null) return;
        mStationsList.clear();
        mStationsList.addAll(getStations(0));
        mStationAdapter.notifyDataSetChanged();
        if (!mStationsList.isEmpty()) {
            hideLoadingBox();
        } else if (!isFavorites() && !mFetched && stationDao.getStationByCountry(mCode, 0).isEmpty()) {
            getStationsFromServer();
        } else {
            showMsgBox(R.string.no_radio_entry);
        }
    }

    protected boolean isFavorites() {
        return "FAV".equals(mCatCode);
    }

    /**
     * One page of the category's stations from offset; the favourites come as one page.
     */
    protected List<Station> getStations(int offset) {
        List<Station> list;
        if (isFavorites()) {
            list = new ArrayList<>();
            // Any later offset returns an empty list, which stops paging for favourites.
            if (offset == 0) {
                for (HashMap<String, String> radio : mSettings.getPlayList()) list.add(toStation(radio));
            }
        } else if ("AL8".equals(mCatCode)) {
            list = stationDao.getMostListen(mCode, offset);
        } else if ("AL9".equals(mCatCode)) {
            list = stationDao.getLatestStations(mCode, offset);
        } else {
            list = stationDao.getStationByCountry(mCode, offset);
            // Only the page just loaded is shuffled, so each page is shuffled on its own and
            // stations never move between pages.
            if ("AL10".equals(mCatCode)) Collections.shuffle(list);
        }
        // A null from the DAO becomes an empty list, so callers can call isEmpty and addAll
        // without a null check.
        return list != null ? list : new ArrayList<Station>();
    }

    static Station toStation(HashMap<String, String> radio) {
        Station station = new Station();
        station.setName(radio.get("name"));
        station.setUrl(radio.get("url"));
        station.setBr(radio.get("br"));
        station.setImage(radio.get("image"));
        station.setDescription(radio.get("description"));
        station.setCountry(radio.get("country"));
        try {
            // A missing "hits" also ends up here, because Integer.parseInt(null) throws
            // NumberFormatException.
            station.setHits(Integer.parseInt(radio.get("hits")));
        } catch (NumberFormatException e) {
            station.setHits(0);
        }
        return station;
    }

    private void getStationsFromServer() {
        showLoadingBox();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The download and the database update both run on a pool thread, off the UI
                // thread.
                stationDao.updateStationsFromServer(mCode, mFeedMan.getStations(mCode, null));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // mFetched is set before reload, so that reload cannot start a second download.
                mFetched = true;
                reload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    OnStationClickListener listener = new OnStationClickListener() {
        @Override
        public void onClick(Station station) {
            StationAdapter.playStation(getActivity(), station);
        }

        @Override
        public void onReloadList(Station station) {
            // The whole list is rebuilt from page 0, which drops any pages loaded by scrolling.
            reload();
        }
    };

    /**
     * The id comes from "MSG_ID" in the data bundle: 306/308 stations stored, 603 stations of a
     * country changed (payload "CODE"), 302 fetch from the server, 700 favourites changed, 1000
     * redraw.
     */
    Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int id = msg.getData().getInt("MSG_ID");
            Bundle payload = msg.getData().getBundle("PAYLOAD");
            switch (id) {
                case 603:
                    // 603 falls through to reload unless its payload names another country; case
                    // is ignored, so "SN" matches mCode "sn", and a missing payload or CODE also
                    // reloads.
                    if (payload != null && payload.getString("CODE") != null
                            && !payload.getString("CODE").equalsIgnoreCase(mCode)) break;
                case 306:
                case 308:
                case 700:
                    reload();
                    break;
                case 302:
                    // Unlike the automatic download in reload, 302 ignores mFetched.
                    getStationsFromServer();
                    break;
                case 1000:
                    // 1000 only redraws the rows already loaded.
                    refresh();
                    break;
            }
        }
    };

    /**
     * Sent to the front of the queue, so it is handled before messages already pending.
     */
    public void sendPrivateInit(int id, Bundle payload) {
        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", id);
        if (payload != null) bundle.putBundle("PAYLOAD", payload);
        Message msg = msgHandler.obtainMessage();
        msg.setData(bundle);
        // The handler uses the main looper, so the cases above run on the UI thread.
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }
}
