/*
 * Shows the user's favourite online categories in a four-column grid, each followed by those
 * country feeds of the selected code that belong to it. onCreateView fixes mCode and the DAO,
 * initViews sets up the grid, and loadFragment builds the list in an AsyncTask. The task fetches
 * feeds through FeedManager, sets each feed's disabled flag from MyCountryFeedDao, and groups the
 * feeds under category headers. The shared data field is filled in doInBackground and then given
 * to loadData in onPostExecute, which binds a CountryFeedAdapter or hides the whole view.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.sellenor.afriquelive.adapters.CountryFeedAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.FeedSelection;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FeedSelectionFragment extends BaseFragment {

    CountryFeedAdapter mAdapter;

    String mCode;

    String mCategory;

    FeedManager mFeedManager;

    MyCountryFeedDao myCountryFeedDao;

    private GridLayoutManager lLayout;
    /**
     * Written by the background task and read on the main thread once it finishes; each load
     * replaces it with a new list.
     */
    List<FeedSelection> data = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setRootLayout(R.layout.fragment_feed_selection);

        if(getArguments() != null){
            mCode = getArguments().getString("code");
            mCategory = getArguments().getString("category");
        }

        // mCode always takes the last selected code from Settings, in place of the argument value;
        // if that is null, loadFragment does nothing.
        mCode = Settings.getInstance(mContext).getLastSelectedCode();
        myCountryFeedDao = new MyCountryFeedDao(mContext);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        mFeedManager = new FeedManager(mActivity);

        lLayout = new GridLayoutManager(mActivity, 4);

        // Items of view type 1 take one of the four columns, and items of type 2 take the full row
        // width of 4, so a type 2 item always sits on its own line.
        lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(mAdapter.getItemViewType(position)) {
                    case 1:
                        return 1;
                    case 2:
                        return lLayout.getSpanCount();
                    default:
                        return -1;
                }

            }
        });

        mCategoryView.setHasFixedSize(true);
        mCategoryView.setLayoutManager(lLayout);
        mCategoryView.setNestedScrollingEnabled(false);
    }

    /**
     * Shows the progress bar and hides the empty text, so the box reads as loading and not as
     * empty.
     */
    @Override
    protected void showLoadingBox(){
        if(mLoadingBox != null){
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progress = (ProgressBar) mLoadingBox.findViewById(R.id.progressBar1);
            if(progress != null)progress.setVisibility(View.VISIBLE);

            TextView emptyText = (TextView) mLoadingBox.findViewById(R.id.emptyText);
            if(emptyText != null)emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideLoadingBox(){
        if(mLoadingBox != null){
            mLoadingBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadFragment(Bundle b) {

        // With no code there is nothing to fetch, and the grid is left as it is.
        if(mCode == null) return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                    data = new LinkedList<>();

                    ArrayList<String> favoritesCategories = Settings.getInstance(mContext).getOnlineCategories();
                    // The feeds are fetched within this call, which is why it runs in
                    // doInBackground and not on the main thread.
                    BaseFeed baseFeed = mFeedManager.getAllBaseFeedChannelsByCode(mCode, 0, 60);

                    CountryFeed[] countryFeedList = null;

                    if(baseFeed != null){
                        countryFeedList = baseFeed.getRSS().getCountryFeed();
                    }

                    // A feed the DAO has stored keeps its saved disabled flag; a feed it has not
                    // stored starts disabled.
                    if (countryFeedList != null && countryFeedList.length > 0) {
                        for (int i = 0; i < countryFeedList.length; i++) {
                            CountryFeed cFeed = myCountryFeedDao.find(countryFeedList[i]);
                            if(cFeed != null){
                                countryFeedList[i].setDisabled(cFeed.isDisabled());
                            }else {
                                countryFeedList[i].setDisabled(true);
                            }
                        }
                    }

                    //build the list of my feed
                    for (String category: favoritesCategories) {

                        // Every favourite category adds a header, even when no feed matches it,
                        // followed by its matching feeds in the order they were fetched; feeds
                        // with a null category, or one that is not a favourite, are not added.
                        Categorie catTmp = new Categorie(category);
                        FeedSelection selection = new FeedSelection(FeedSelection.Type.CATEGORY, catTmp);
                        data.add(selection);

                        if(countryFeedList != null){
                            for ( CountryFeed aCountryFeedList : countryFeedList) {
                                // Matching ignores case, so a feed with the category "News" falls
                                // under the favourite "news".
                                if (aCountryFeedList.getCategory() != null && aCountryFeedList.getCategory().toLowerCase().equals(category.toLowerCase())) {
                                        selection = new FeedSelection(FeedSelection.Type.COUNTRY_FEED, aCountryFeedList);
                                        data.add(selection);
                                }
                            }
                        }
                    }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work starts, so the loading box is
                // shown while the feeds are fetched.
                showLoadingBox();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread after doInBackground returns, so the views are updated
                // here with the finished list.
                hideLoadingBox();
                loadData(data);
            }
        }.execute();
    }

    /**
     * An empty list hides the whole fragment view; since every favourite category adds a header,
     * this happens only when there are no favourite categories.
     */
    private void loadData(List<FeedSelection> feeds) {

        if (feeds != null && !feeds.isEmpty()) {
            mAdapter = new CountryFeedAdapter(mContext, feeds);
            mCategoryView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } else {
            mainView.setVisibility(View.GONE);
        }
    }
}
