/*
 * A StationFragment created with the caller's label under "param1" and its extras under
 * "param2"; all behaviour is inherited.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

public class StationFavoritesFragment extends StationFragment{

    public static BaseFragment newInstance(String param1, Bundle extras) {
        Bundle b = new Bundle();
        StationFragment bf = new StationFavoritesFragment();
        b.putString("param1", param1);
        b.putBundle("param2", extras);
        bf.setArguments(b);
        return bf;
    }

}
