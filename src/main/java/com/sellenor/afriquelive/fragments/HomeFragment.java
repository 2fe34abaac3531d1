/*
 * Builds the home screen for one country code: a two-column grid of base channel categories, a
 * second grid of additional categories, a horizontal strip of recently played stations and a
 * horizontal most-viewed feed. onCreateView prepares the views and, when no base category adapter
 * exists yet, sends message 702 with mBundle to the base class. loadFragment fills the recent list
 * and both category grids from the local station DAO, then sends message 706. loadMostView asks
 * the feed manager for most-viewed data, which comes back through onGetMostView. Category taps are
 * forwarded to the hosting BaseActivity, and because the instance is retained, a second
 * onCreateView refreshes existing adapters instead of reloading.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.CategorieAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.LastStationAdapter;
import com.sellenor.afriquelive.adapters.MostReadFeedAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends BaseFragment implements OnCategoryClickListener{
    //Station arrays
    List<Station> mListenLast;

    /**
     * Number of most-listened stations for mCode, counted once in initViews.
     */
    int mListenLastCount = 0;
    /**
     * Number of stations for mCode; loadCategories recounts it and shows the additional categories
     * only when it is above zero.
     */
    int mStationsCount = 0;

    //Adapters
    CategorieAdapter mBaseCatAdapter;
    CategorieAdapter mAddCatAdapter;
    LastStationAdapter mLastStationAdapter;
    MostReadFeedAdapter mMostReadFeedAdapter;

    private FeedManager mFeedManager;
    /**
     * Reassigned in initViews, so it only holds the grid manager of the additional categories
     * list.
     */
    private GridLayoutManager lLayout;
    MyStationDao stationDao;

    public HomeFragment() {
    }

    public static BaseFragment newInstance(String param1, Bundle param2) {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the country code comes from the arguments; on recreation it comes from
        // the saved state. If neither has a "code" entry, mCode keeps its current value.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if(args.getString("code") != null)
                mCode = args.getString("code");
        } else {
            if(savedInstanceState.getString("code") != null)
                mCode = savedInstanceState.getString("code");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(getFragmentLayout());
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
        setHasOptionsMenu(true);
        // Retaining the instance keeps mainView and the adapters alive across activity recreation,
        // which is why the null checks below decide between reusing and loading.
        setRetainInstance(true);
        this.mInflater = inflater;
        mActivity = getActivity();
        mContext = getActivity();

        // The layout is inflated only once; a retained fragment hands back the same view tree.
        if(mainView == null)
            mainView = inflater.inflate(getRootLayout(), container, false);

        mSettings = Settings.getInstance(mActivity);
        mFeedMan = new FeedManager(mActivity);
        mVu = new ViewUtilities();

        initViews();

        // No base category adapter means the categories were never loaded, so message 702 starts
        // the load. Otherwise the data already exists and only the loading box and the adapters
        // need refreshing.
        if(mBaseCatAdapter == null)
            sendMessage(702, mBundle);
        else {
            hideLoadingBox();
            updateAdapters();
        }

        return mainView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        //Load the base categories
        lLayout = new GridLayoutManager(mActivity, 2);
        if(mCategoryView != null) {
            mCategoryView.setHasFixedSize(true);
            mCategoryView.setLayoutManager(lLayout);
            mCategoryView.setNestedScrollingEnabled(false);
        }
        //Load the ad. categories
        lLayout = new GridLayoutManager(mActivity, 2);
        if(mCategoryAddView != null){
            mCategoryAddView.setHasFixedSize(true);
            mCategoryAddView.setLayoutManager(lLayout);
            mCategoryAddView.setNestedScrollingEnabled(false);
        }

        //Load the listen with a linear layout
        if(mListLayout != null) {
            mListLayout.addItemDecoration(new MarginDecoration(mActivity));
            mListLayout.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(mActivity);
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            mListLayout.setLayoutManager(llm);
        }

        //Load the most view with a linear layout
        if(mMostReadList != null) {
            mMostReadList.addItemDecoration(new MarginDecoration(mActivity));
            mMostReadList.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(mActivity);
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            mMostReadList.setLayoutManager(llm);
        }

        // Both counts are taken straight from the DAO for mCode; a null result leaves the count at
        // its previous value.
        if(stationDao.getStationByCountry(mCode, 0) != null) mStationsCount = stationDao.getStationByCountry(mCode, 0).size();
        if(stationDao.getMostListen(mCode, 0) != null) mListenLastCount = stationDao.getMostListen(mCode, 0).size();

        // The loading box stays visible until loadFragment hides it, or until onCreateView finds
        // adapters that already exist.
        showLoadingBox();
    }

    @Override
    public int getTitle() {
        return R.string.botton_menu_home;
    }

    @Override
    public int getTitleIcon() {
        return R.drawable.ic_buttom_home;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_home;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Update the title
        try {
            getActivity().setTitle(R.string.botton_menu_home);
        } catch (Exception e) {}
    }

    @Override
    public void onFindUsersProfile(UsersRequest data) {

    }

    @Override
    public void onGetMostView(MostViewData data) {
        // Missing data, a missing array or an empty array hides the whole most-viewed block
        // instead of showing an empty strip.
        if(data == null || data.getMostView() == null || data.getMostView().length == 0){
            if(mMostReadBlock != null) mMostReadBlock.setVisibility(View.GONE);
            return;
        }
        loadMostViewFeed(data);
    }

    @Override
    public void onCommentsResponse(MessagesResponse data) {

    }

    private void loadMostViewFeed(MostViewData data){
        if(data == null || data.getMostView() == null || data.getMostView().length == 0){
            if(mMostReadBlock != null) mMostReadBlock.setVisibility(View.GONE);
            return;
        }

        // Both the block and its list must exist; otherwise nothing is bound and the block's
        // visibility is left unchanged.
        if(mMostReadBlock != null && mMostReadList != null) {
            mMostReadBlock.setVisibility(View.VISIBLE);

            List mostViewed = Arrays.asList(data.getMostView());

            mMostReadFeedAdapter = new MostReadFeedAdapter(getActivity(), mostViewed);
            mMostReadList.setAdapter(mMostReadFeedAdapter);

            // Logs a snapshot of the shared image loader's statistics after each most-viewed load.
            Log.d("Picasso Stats", ImageHandler.getSharedInstance(getContext()).getSnapshot().toString());
        }
    }

    private void loadListenLast() {
        // The DAO query runs in doInBackground off the main thread; the views are touched only in
        // onPostExecute, which runs on the main thread.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                mListenLast = stationDao.getLastListen();
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                //If the fragment is not attached to the current activity, skip executing the following code
                if(getActivity() == null) return;

                // The subtitle is shown only when at least one recent station exists, but the
                // adapter is set even for a null or empty list.
                if(mListenLast != null && !mListenLast.isEmpty()) mSubtitle.setVisibility(View.VISIBLE);
                else mSubtitle.setVisibility(View.GONE);

                mLastStationAdapter = new LastStationAdapter(getActivity(), mListenLast);
                mListLayout.setAdapter(mLastStationAdapter);

                super.onPostExecute(result);
            }
        }.execute();
    }

    //Load the base categories and the station count
    protected void loadCategories() {
        loadBaseCategories();

        // Recounts the stations because the DAO contents may have changed since initViews.
        if(stationDao.getStationByCountry(mCode, 0) != null) mStationsCount = stationDao.getStationByCountry(mCode, 0).size();
        //Load the additional categories if there's at least a station
        if(mStationsCount > 0) loadAdditionalCategories();
    }

    private void loadAdditionalCategories() {
        List<Categorie> addCategories = new ArrayList<>();
        // Each key in CHANNELS_ADD becomes a category with a face value of 0. Any exception while
        // building one, such as a missing resource, skips only that key.
        for (String key : Config.CHANNELS_ADD.keySet()) {
            try {
                Categorie categorie = new Categorie(getString(Config.CHANNELS_ADD.get(key)), key, Config.CHANNELS_RES.get(key), Config.CHANNELS_GLYPH.get(key), 0);
                addCategories.add(categorie);
            }catch (Exception e){}
        }

        if(mSubTitleCategorieAdd != null) mSubTitleCategorieAdd.setVisibility(View.VISIBLE);

        mAddCatAdapter = new CategorieAdapter(mActivity, addCategories, this);
        mAddCatAdapter.setHasStableIds(false);
        mCategoryAddView.setAdapter(mAddCatAdapter);
    }

    private void loadBaseCategories() {
        if(getActivity() == null) return;

        // The number of TV entries for the country decides whether the "AL7" category appears.
        List<HashMap<String, String>> items = stationDao.getTVByCountry(mCode);
        int itemSize = items != null ? items.size() : 0;

        List<Categorie> categories = new ArrayList<>();
        for (String key : Config.CHANNELS.keySet()) {

            String title = getString(Config.CHANNELS.get(key));

            // A literal alternate title replaces the string resource title for the same key.
            if(Config.CHANNELS_ALT.containsKey(key)) title = Config.CHANNELS_ALT.get(key);

            // Every key is added except "AL7", which needs at least one TV entry for the country.
            if(!key.equals("AL7") || itemSize > 0)
                categories.add(new Categorie(title, key, Config.CHANNELS_RES.get(key), Config.CHANNELS_GLYPH.get(key), Config.CHANNELS_FACE.get(key)));
        }

        //Adding the blank category
        categories.add(new Categorie("", "", -1, true));
        // One blank placeholder is always appended, plus a second one if the total is then even,
        // so the list always ends with an odd count. For example, 4 channels plus 1 blank give 5
        // and stop there; 5 channels plus 1 blank give 6, and a second blank brings it to 7.
        if(categories.size() % 2 == 0) {
            categories.add(new Categorie("", "", -1, true));
        }

        if(mSubTitleCategorie != null) mSubTitleCategorie.setVisibility(View.VISIBLE);

        mBaseCatAdapter = new CategorieAdapter(mActivity, categories, this);
        mBaseCatAdapter.setHasStableIds(false);
        mCategoryView.setAdapter(mBaseCatAdapter);
    }

    /**
     * Used when the retained fragment's view is recreated; the most-viewed adapter is not
     * refreshed here.
     */
    private void updateAdapters(){
        if(mBaseCatAdapter != null) mBaseCatAdapter.notifyDataSetChanged();
        if(mLastStationAdapter != null) mLastStationAdapter.notifyDataSetChanged();
        if(mAddCatAdapter != null) mAddCatAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the loading box, starts the asynchronous recent-stations load, builds both category
     * grids synchronously from the DAO, then sends message 706.
     */
    @Override
    protected void loadFragment(Bundle b) {
        hideLoadingBox();
        loadListenLast();
        loadCategories();
        sendMessage(706, mBundle);
    }

    @Override
    protected void loadMostView() {
        // Passing this as the listener routes the reply to onGetMostView.
        mFeedMan.get_most_views_feed(mCode, this);
    }

    @Override
    protected void handleMessage(int message, Bundle bundle){
        // Message 704 reloads only the recently played stations; every other message goes to the
        // base class.
        switch (message){
            case 704:
                loadListenLast();
                break;
            default:
                super.handleMessage(message, bundle);
        }
    }

    @Override
    public void onCategoryClick(Categorie categorie) {
        //If the fragment is not attached to the current activity, skip executing the following code
        if(getActivity() == null) return;

        // The click is forwarded only when the host is a BaseActivity; any other host ignores it.
        if(getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onCategoryClick(categorie);
        }
    }
}
