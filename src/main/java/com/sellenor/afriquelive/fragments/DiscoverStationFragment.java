/*
 * Keeps all of StationFragment's behaviour and changes only the resources it returns:
 * getFragmentLayout gives the discover station screen, and getAdapterRes gives the
 * station_discover layout. newInstance stores param1 and the params bundle as the fragment's
 * arguments.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

import com.sellenor.afriquelive.premium.R;

public class DiscoverStationFragment extends StationFragment {

    public DiscoverStationFragment() {
        // Required empty public constructor
    }

    public static BaseFragment newInstance(String param1, Bundle params) {
        DiscoverStationFragment fragment   = new DiscoverStationFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putBundle("param2", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getAdapterRes() {
        return R.layout.station_discover;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_discover_station;
    }
}
