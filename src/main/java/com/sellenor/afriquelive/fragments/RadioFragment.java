/*
 * Lists radio stations in a view built in code: a RecyclerView with a centred "no entry" text over
 * it. reload refills mStations either from the playlist in Settings or from the station DAO's
 * first page for mCode. It runs when the view is created, on every resume, and from msgHandler for
 * ids 306, 308 and 700, while id 1000 only redraws the rows. sendPrivateInit wraps an id and an
 * optional payload into a message for that handler.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The favourite stations (or, out of favourites mode, the stations of country "code"); a tap
 * opens the station in the player, whose row shows what the played station plays now. Message
 * 700 (favourites changed) reloads the list.
 */
public class RadioFragment extends Fragment {

    private String mCode;
    private boolean mFavorites;
    /**
     * The adapter holds this list itself, so reload changes it in place instead of replacing it.
     */
    private final List<Station> mStations = new ArrayList<>();
    private StationAdapter mAdapter;
    private TextView mEmptyText;

    public RadioFragment() {
    }

    /**
     * Only code and favorites are stored in the arguments.
     */
    public static RadioFragment newInstance(String code, String name, String url, String br, boolean favorites) {
        RadioFragment fragment = new RadioFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putBoolean("favorites", favorites);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCode = args.getString("code");
            mFavorites = args.getBoolean("favorites");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new StationAdapter(getActivity(), mStations, null);
        list.setAdapter(mAdapter);
        root.addView(list);
        mEmptyText = new TextView(getActivity());
        mEmptyText.setText(R.string.no_radio_entry);
        mEmptyText.setGravity(Gravity.CENTER);
        root.addView(mEmptyText);
        // mAdapter is already set at this point, so this first reload fills the list before the
        // view is returned.
        reload();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    public void reload() {
        // reload may be reached from the handler before the view exists or after the fragment has
        // left its activity, so it does nothing then.
        if (getActivity() == null || mAdapter == null) return;
        mStations.clear();
        if (mFavorites) {
            for (HashMap<String, String> radio : Settings.getInstance(getActivity()).getPlayList()) {
                // Playlist entries are string maps; toStation turns each one into a Station and
                // reads a missing or non-numeric "hits" as 0.
                mStations.add(StationFragment.toStation(radio));
            }
        } else {
            // Only the page at offset 0 is loaded here; this list does not page in more stations.
            mStations.addAll(new MyStationDao(getActivity()).getStationByCountry(mCode, 0));
        }
        mAdapter.notifyDataSetChanged();
        // The empty text covers the list only when no station was found.
        mEmptyText.setVisibility(mStations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The id is read from the data bundle, so a message without "MSG_ID" reads 0 and
            // matches no case.
            switch (msg.getData().getInt("MSG_ID")) {
                case 306:
                case 308:
                case 700:
                    reload();
                    break;
                case 1000:
                    // 1000 redraws the rows without querying the stations again.
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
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
        // The handler runs on the main looper, so reload and notify run on the UI thread.
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }
}
