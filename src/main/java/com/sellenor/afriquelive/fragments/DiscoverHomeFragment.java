/*
 * Fills the home category grid with the discover channels from Config, in place of the base
 * categories. loadCategories builds one Categorie for each CHANNELS_DISCOVER code, adds filler
 * items, and sets a CategorieAdapter on mCategoryView, with this fragment passed in as the third
 * argument.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.view.View;

import com.sellenor.afriquelive.adapters.CategorieAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link HomeFragment} subclass.
 * Use the {@link DiscoverHomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DiscoverHomeFragment extends HomeFragment {

    public DiscoverHomeFragment() {
        // Required empty public constructor
    }

    public static BaseFragment newInstance(String param1, Bundle params) {
        DiscoverHomeFragment fragment = new DiscoverHomeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putBundle("param2", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadCategories() {
        loadBaseCategories();
    }

    private void loadBaseCategories(){

        List<Categorie> values = new ArrayList<Categorie>();

        // The name is the string resource mapped to the code in CHANNELS_DISCOVER, or the text
        // from CHANNELS_ALT when that map has the code; a code whose lookups throw is left out by
        // the empty catch.
        for (String code:Config.CHANNELS_DISCOVER.keySet()) {
            try {
                String catName = getString(Config.CHANNELS_DISCOVER.get(code));

                if(Config.CHANNELS_ALT.containsKey(code)){
                    catName = Config.CHANNELS_ALT.get(code);
                }

                values.add(new Categorie(catName, code,
                        Config.CHANNELS_RES.get(code),
                        Config.CHANNELS_GLYPH.get(code), Config.CHANNELS_FACE.get(code)));
            }catch (Exception e){
            }
        }

        // One filler item is always added, and a second one when that makes the count even, so the
        // total is always odd: 4 channels give 5 items, while 5 channels give 6 and then 7.
        values.add(new Categorie("", "", -1, true));
        if(values.size() % 2 == 0)
            values.add(new Categorie("", "", -1, true));

        if(mSubTitleCategorie != null){
            mSubTitleCategorie.setVisibility(View.VISIBLE);
        }

        CategorieAdapter adapter = new CategorieAdapter(mActivity, values, this);
        adapter.setHasStableIds(false);
        mCategoryView.setAdapter(adapter);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_discover_home;
    }

    @Override
    public int getTitle() {
        return R.string.title_cat_discover;
    }
}
