/*
 * A StationFragment created with the station id under "param1" and the caller's extras under
 * "param2"; all behaviour is inherited.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

public class StationFavoritesFragment extends StationFragment{

    public static BaseFragment newInstance(String id, Bundle extras) {
        Bundle b = new Bundle();
        StationFragment bf = new StationFavoritesFragment();
        b.putString("param1", id);
        b.putBundle("param2", extras);
        bf.setArguments(b);
        return bf;
    }

}
