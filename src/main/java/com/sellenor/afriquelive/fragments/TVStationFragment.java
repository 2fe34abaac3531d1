/*
 * Lists TV stations for one country code in a vertical RecyclerView, reading pages from the local
 * MyStationDao and filling the database from the server when it has nothing. loadFragment either
 * shows the rows it already has or starts updateCountriesMedia. When that task finishes, it posts
 * message 705 and chains updateAllCountriesMedia to page through the rest. Each 705 reaches
 * msgHandler, which calls reload() to re-read the first page. Menu actions and EventBus events are
 * both turned into Messages carrying "MSG_ID" and "PAYLOAD" for msgHandler, which handles them on
 * the main thread. mStationsList is shared by the adapter, the endless-scroll listener and
 * sortMediaList.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.TVS;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TVStationFragment extends BaseFragment {

    private static final String TAG = TVStationFragment.class.getName();

    List<Station> mStationsList;
    StationAdapter mStationAdapter;
    /**
     * Row offset passed to stationDao for the next page. reload() resets it to 0, and each
     * load-more sets it to the adapter's current item count.
     */
    int mOffset = 0;
    int itemsPerPage = 90;
    int radioListOffset = 90;
    FeedViewUtils viewUtils;
    private FeedManager mFeedManager;

    /**
     * Local store that every list page is read from and that server results are written into.
     */
    MyStationDao stationDao;

    public static BaseFragment newInstance(String param1, Bundle param2) {
        TVStationFragment fragment = new TVStationFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved "code" takes precedence over the fragment arguments; if neither holds one, mCode
        // keeps the value it already had.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null) {
                mCode = savedInstanceState.getString("code");
            }
        } else {
            Bundle args = getArguments();
            if (args.getString("code") != null) {
                mCode = args.getString("code");
            }
        }
        viewUtils = new FeedViewUtils(mContext);
        // These helpers are used by loadFragment and by the background tasks without null checks.
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_station);
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        // Kept in mLayoutManager because each EndlessRecyclerViewScrollListener built in
        // loadOnAdapter is constructed from it.
        mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void loadFragment(Bundle b) {
        /** Obtain data from database */

        if (mStationsList == null) {
            // The database is only queried when no list is held yet, so a list already held is
            // shown again without a new read.
            mStationsList = stationDao.getTVStationByCountry(mCode, mOffset);
        }

        if (mStationsList != null && !mStationsList.isEmpty()) {
            loadOnAdapter();
        } else {
            // An empty or missing first page is treated as nothing cached for this code, so the
            // loading box stays up until updateCountriesMedia finishes.
            showLoadingBox();
            getStationsFromServer(mCode);
        }
    }

    @Override
    public void refresh() {
        // Only redraws the rows already in the adapter; it does not re-read the database.
        if (mStationAdapter != null) {
            mStationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reload() {

        // reload() is reached from queued handler messages, which can arrive after the fragment
        // has left its activity.
        if (getActivity() == null) {
            return;
        }

        mOffset = 0; // reset offset
        // Rebuilds the list from the first page and drops the rows appended by earlier scroll
        // loads.
        mStationsList = stationDao.getTVStationByCountry(mCode, mOffset);

        if (mStationsList != null && !mStationsList.isEmpty()) {
            loadOnAdapter();
        } else {
            showMsgBox(R.string.no_radio_entry);
        }
    }

    OnStationClickListener listener = new OnStationClickListener() {

        @Override
        public void onClick(Station station) {
            if (station == null) return;

            // PlayerActivity receives the station in this map form under the "media" extra.
            HashMap<String, String> item = station.toMap();
            playTV(item);
        }

        @Override
        public void onReloadList(Station station) {

        }
    };


    /**
     * The adapter is created once and reused. Every call replaces the scroll listener of
     * mListLayout with a new one.
     */
    private void loadOnAdapter() {
        if (mStationAdapter == null) {
            mStationAdapter = new StationAdapter(getActivity(), mStationsList, listener);
        } else {
            mStationAdapter.setList(mStationsList);
        }
        mListLayout.setAdapter(mStationAdapter);
        // Appends the next database page when the user scrolls near the end of the list.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list

                int curSize = mStationAdapter.getItemCount();
                // The offset is the number of rows already shown. With 90 rows present, the next
                // query starts at row 90 and the new rows are announced from position 90 onward.
                mOffset = curSize;
                List<Station> lst = stationDao.getTVStationByCountry(mCode, mOffset);
                // An empty page leaves the list unchanged, so the list stops growing until more
                // rows reach the database.
                if (lst != null && !lst.isEmpty()) {
                    mStationsList.addAll(lst);
                    mStationAdapter.notifyItemRangeInserted(curSize, mStationsList.size() - curSize);
                }
            }
        };

        // Clearing first keeps a single endless listener, so a reload or sort does not stack
        // listeners that each append the same page.
        mListLayout.clearOnScrollListeners();
        mListLayout.addOnScrollListener(scrollListener);
    }


    /**
     * Counts sort presses; only the first press sorts by name, and later presses just flip the
     * current order.
     */
    private int SortOrder = 0;

    /**
     * The first call sorts A to Z ignoring case and then reverses, giving Z to A. The second call
     * reverses to A to Z, and the third goes back to Z to A. Rows appended later by scrolling are
     * not sorted.
     */
    public void sortMediaList() {
        if (mStationsList == null) return;

        if (SortOrder == 0) {

            Collections.sort(mStationsList, new Comparator<Station>() {
                public int compare(Station item1, Station item2) {

                    return item1.getName().compareToIgnoreCase(item2.getName());
                }
            });
        }

        Collections.reverse(mStationsList);
        loadOnAdapter();
        SortOrder++;
    }


    private void getStationsFromServer(String code) {
        // Pull updates from the server
        updateCountriesMedia task = new updateCountriesMedia();
        // From Honeycomb on, execute() runs tasks one after another on a single background thread,
        // so the thread pool executor lets this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    private void startCodeFullUpdate() {
        // Pull updates from the server
        updateAllCountriesMedia task = new updateAllCountriesMedia();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    /**
     * Pulls country latest data from server and saves to database.
     */
    private class updateCountriesMedia extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            List<TVS> feedList = new ArrayList<>();
            // feedList is freshly created, so curSize is 0 and this fetch asks for the first 20
            // items.
            int curSize = feedList.size();
            Media response = mFeedManager.getProviderMediaTV(mCode, 20, curSize);
            if (response != null) {
                TVS[] media = response.getTVS();
                // Server rows are written to the database for mCode; nothing is handed to the UI
                // directly.
                stationDao.updateTVsFromServer(mCode, media);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoadingBox();

            // 705 makes msgHandler call reload(), which reads the rows just saved. The full update
            // starts only after this, so the two fetch tasks do not overlap.
            sendMessage(705, null);
            startCodeFullUpdate();
        }

    }


    /**
     * Pulls available country latest data from server and saves to database.
     */
    private class updateAllCountriesMedia extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            // Starts at offset 20 because updateCountriesMedia already asked for items 0 to 19;
            // each round asks for 20 more.
            int page = 20;
            int offset = 20;
            while (true) {
                Media response = mFeedManager.getProviderMediaTV(mCode, page, offset);

                if (response != null) {
                    TVS[] media = response.getTVS();
                    int feeds = media.length;

                    stationDao.updateTVsFromServer(mCode, media);

                    offset += page;

                    // A short page marks the end. With 45 items on the server, offset 20 returns
                    // 20 and offset 40 returns 5, and since 5 < 20 the loop stops. A null response
                    // also stops the loop.
                    if (feeds < page) {
                        break;
                    }
                } else {
                    break;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // One more reload() so the list picks up every page the loop stored.
            sendMessage(705, null);
        }

    }


    /**
     * Shows the section sub menu anchored to the given view.
     */
    private void submenu(View view) {
        // Clicks in this popup go through subMenuItemListener into onOptionsItemSelected.
        ViewUtilities.showSectionMenu(mActivity, view, R.menu.station_submenu, subMenuItemListener);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.tv_submenu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Popup items share the action-bar handling, and the popup click is always reported as
            // consumed.
            onOptionsItemSelected(item);

            return true;
        }

    };


    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        super.onOptionsItemSelected(mi);

        switch (mi.getItemId()) {
            // Any exception while opening the invitation screen is swallowed, including a host
            // that is not a BaseActivity. The case then reaches the final return false.
            case R.id.action_invitation:
                try {
                    ((BaseActivity) getActivity()).sendInvitationActivity();
                } catch (Exception e) {

                }

                break;

            case R.id.action_share_app:
                viewUtils.shareApp(getActivity());
                return true;

            case R.id.action_shuffle:
                // Shuffle is routed through msgHandler at the front of its queue instead of being
                // started directly.
                sendPrivateInit(604, null);

                return true;

            case R.id.action_sort_list:
                sortMediaList();
                return true;

            case R.id.action_submenu:
                // Anchors the popup to the action bar item's view; returning false reports the
                // item as not consumed.
                submenu(getActivity().findViewById(R.id.action_submenu));
                return false;

            case R.id.REFRESH_STATIONS:

                return true;
        }

        return false;
    }


    /**
     * Dispatches on the "MSG_ID" in the message data, not on msg.what. A message whose data cannot
     * be read keeps id -1 and matches no case.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int id = -1;
            Bundle bundle = null;
            try {
                bundle = msg.getData().getBundle("PAYLOAD");
                id = msg.getData().getInt("MSG_ID");
            } catch (Exception ex) {
                Log.d(TAG, "error: " + ex + "data" + msg.getData().toString());
            }

            switch (id) {

                case 705:
                case 306:
                    reload();
                    break;

                // 1000 only redraws, and only when a payload is present.
                case 1000:
                    handleCGM(bundle);
                    break;

                // 603 reloads unless its payload names a different country code. A missing payload
                // or a missing CODE also reloads.
                case 603:
                    if (bundle != null) {
                        String code = bundle.getString("CODE");
                        if (code != null && !code.equals(mCode)) {
                            break;
                        }
                    }
                    reload();
                    break;

                // 302 re-runs the server fetch, which again chains the full update and the
                // reloads.
                case 302:
                    getStationsFromServer(mCode);
                    break;

                case 604: {
                    shuffleStation();
                    break;
                }
            }
        }
    };


    /**
     * Unlike handleMessage, this places the message ahead of any pending ones.
     */
    public void sendPrivateInit(int id, Bundle payload) {
        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", id);
        if (payload != null)
            bundle.putBundle("PAYLOAD", payload);

        Message msg = msgHandler.obtainMessage();
        msg.setData(bundle);
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }


    public void shuffleStation() {

        Bundle args = new Bundle();
        args.putString("code", mCode);

        Intent intent = new Intent();
        intent.setClass(getActivity(), ShuffleActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }


    /**
     * EventBus delivers Messages events on the main thread; each one is repacked and queued to
     * msgHandler.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages evt) {
        if (evt == null) return;

        int id = evt.getId();
        Bundle payload = evt.getPayload();

        handleMessage(id, payload);
    }


    /**
     * msg.what is set but not read by msgHandler, so the id goes under "MSG_ID" and the bundle
     * under "PAYLOAD", as in sendPrivateInit.
     */
    @Override
    protected void handleMessage(int id, Bundle bundle) {
        Bundle data = new Bundle();
        data.putInt("MSG_ID", id);
        if (bundle != null)
            data.putBundle("PAYLOAD", bundle);

        Message msg = msgHandler.obtainMessage();
        msg.what = id;
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }


    /**
     * Only a non-null payload triggers a redraw; its contents are not read.
     */
    public void handleCGM(Bundle data) {
        if (data == null) return;

        refresh();
    }


    private void playTV(HashMap<String, String> item) {
        // The HashMap goes into the intent as a Serializable extra under "media".
        startActivity(new Intent(getActivity(), com.sellenor.afriquelive.PlayerActivity.class).putExtra("media", item));
    }

    @Override
    public int getTitle() {
        return R.string.title_media;
    }
}
