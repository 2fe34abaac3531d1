/*
 * Builds its RecyclerView in code: it loads the TV stations for mCode from MyStationDao, shuffles
 * them and hands the same list to StationAdapter. An ItemTouchHelper edits that shared list in
 * place, swapping rows on drag and removing them on swipe, then notifies the adapter so list and
 * adapter stay in step. The public flags and mCode must be set before the view is created, because
 * they are read only in onCreateView.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.models.Station;

import java.util.Collections;
import java.util.List;

/**
 * The TV stations of country mCode in a shuffled list whose rows can be dragged into another order
 * (and swiped away when removeEnabled). A tap opens the station in the player.
 */
public class DSLVFragment extends Fragment {

    public int removeMode = 1;
    public boolean removeEnabled = false;
    public int dragStartMode = 1;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    public String mCategory = null;
    public String mCode = null;

    private List<Station> mStations;
    private StationAdapter mAdapter;

    public DSLVFragment() {
    }

    public static DSLVFragment newInstance(Context context, int headers, int footers) {
        DSLVFragment fragment = new DSLVFragment();
        Bundle args = new Bundle();
        args.putInt("headers", headers);
        args.putInt("footers", footers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each view creation loads and shuffles anew, so a dragged order or swiped rows do not
        // survive a recreated view.
        mStations = new MyStationDao(getActivity()).getTVStationByCountry(mCode, 0);
        Collections.shuffle(mStations);
        mAdapter = new StationAdapter(getActivity(), mStations, null);
        list.setAdapter(mAdapter);

        // Dragging needs both dragEnabled and sortEnabled, and swiping needs removeEnabled; a
        // disabled movement gets flag 0.
        int dragFlags = dragEnabled && sortEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = removeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // The helper calls onMove once per step as a row passes a neighbour, so swapping
                // the two positions moves the row one place at a time.
                Collections.swap(mStations, from.getAdapterPosition(), to.getAdapterPosition());
                mAdapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // Only this in-memory list changes. The position is read before notifying, while
                // the holder still reports the removed row.
                mStations.remove(holder.getAdapterPosition());
                mAdapter.notifyItemRemoved(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(list);
        return list;
    }
}
