/*
 * Shows a vertical list of articles related to the current one, looked up on a background thread
 * from the tags, code, category and id in the fragment's arguments. onCreateView reads those
 * arguments and any saved list, initViews prepares the RecyclerView, and loadFragment runs the
 * lookup and passes the result to loadData. loadData either fills the adapter or hides the whole
 * view when nothing is found. Tapping an article records its tags, marks it read, and opens it in
 * FeedViewActivity or a custom tab.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.adapters.FeedArticleAdapter;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RelatedFeedsFragment extends BaseFragment{

    /**
     * Title and icon are set on the instance and also stored under "param1_int" and "param2_int",
     * with the caller's extras nested under "param2".
     */
    public static RelatedFeedsFragment newInstance(int title, int titleIcon, Bundle extras) {
        Bundle b = new Bundle();
        RelatedFeedsFragment f = new RelatedFeedsFragment();
        f.setTitle(title);
        f.setTitleIcon(titleIcon);

        b.putInt("param1_int", title);
        b.putInt("param2_int", titleIcon);
        b.putBundle("param2", extras);
        f.setArguments(b);
        return f;
    }

    FeedArticleAdapter mAdapter;
    String mTags, mCategory, mCode;
    long mId;

    RecyclerView mListLayout;

    /**
     * Filled by the background lookup or restored from saved state under "localeFeedGroups"; null
     * until either happens.
     */
    FeedList<Feed> localeFeedGroups = null;

    /**
     * The tapped feed is flattened to a string map, and most values are copied into same-named
     * intent extras.
     */
    FeedArticleAdapter.ArticleClickListener ArticleListener = new FeedArticleAdapter.ArticleClickListener() {
        @Override
        public void onClick(Feed f) {

            BaseFragment.saveTags(mContext, f);
            Map<String, String> map = MyFeedDao.getMapFromFeed(f);
            String desc = map.get("description");
            String link = map.get("link");
            String category = map.get("category");

            Intent intent = new Intent(getActivity(), FeedViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("id", map.get("id"));
            intent.putExtra("title", map.get("title"));

            // The feed's own category is the default; a non-empty "category" from the map
            // overrides it.
            intent.putExtra("category", f.getCategory());
            if (category != null && !category.equals("")) {
                intent.putExtra("category", category);
            }

            intent.putExtra("maintitle", map.get("maintitle"));
            intent.putExtra("code", mCode);
            intent.putExtra("pubdate", map.get("pubdate"));
            intent.putExtra("link", map.get("link"));
            intent.putExtra("logo", map.get("logo"));
            intent.putExtra("image", map.get("image"));
            intent.putExtra("tags", map.get("tags"));
            intent.putExtra("favicon", map.get("favicon"));
            intent.putExtra("description", map.get("description"));
            intent.putExtra("subtitle", map.get("subtitle"));
            intent.putExtra("encoding", map.get("encoding"));
            intent.putExtra("seek", map.get("seek"));
            intent.putExtra("type", map.get("type"));

            intent.putExtra("DieOnDestroy", true);
            if (map.containsKey("media"))
                intent.putExtra("media", map.get("media"));

            // Marked read before any navigation, so the read state is kept even if opening the
            // article then fails.
            MyFeedDao articlesDao = new MyFeedDao(getActivity());
            articlesDao.markAsRead(f);
            try{
                 // A description over 200 characters finishes the host activity and opens
                 // FeedViewActivity. Otherwise, a non-null category other than "videos" on API 15
                 // or later opens the link in a custom tab, and anything else, including a null
                 // category, opens FeedViewActivity. For example, a 150-character description with
                 // category "sport" opens a tab, while with "videos" it opens the activity.
                 if (desc != null && desc.length() > 200) {
                    getActivity().finish();
                    getActivity().startActivity(intent);

                } else {

                    if (category != null && !category.equals("videos") && Build.VERSION.SDK_INT >= 15) {
                        try {
                            CustomTabs.openTab(mContext, link);
                        } catch(Exception e) {
                            // A tab that cannot open leaves the article to FeedViewActivity.
                            getActivity().startActivity(intent);
                        }
                    } else
                        getActivity().startActivity(intent);
                }
            } catch (Exception e) {
                // Failures while finishing or starting activities are only logged, so a tap does
                // not crash the fragment.
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_related_feeds);
        if (mBundle != null) {
            mTags = mBundle.getString("tags");
            mCode = mBundle.getString("code");
            mId = mBundle.getLong("id");
            mCategory = mBundle.getString("category");
        }

        // A restored list is still replaced by a fresh lookup whenever code and tags are present.
        if (savedInstanceState != null) {
            localeFeedGroups = (FeedList<Feed>) savedInstanceState.getSerializable("localeFeedGroups");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(getActivity()));
        mListLayout.setHasFixedSize(false);
        mListLayout.setDrawingCacheEnabled(true);
        mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(layoutManager);
    }


    @Override
    protected void loadFragment(Bundle b) {
        // The lookup runs only when both code and tags are present; otherwise no adapter is ever
        // set.
        if (mCode != null) {
            if (mTags != null) {
                // getFeedRelated runs off the main thread and stores its result in the field;
                // onPostExecute then binds it on the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                            localeFeedGroups = mSettings.getFeedRelated(mId, mCode, mCategory, mTags);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        loadData(localeFeedGroups);
                    }
                }.execute();

            }
        }
    }

        /**
         * The parameter shadows the field of the same name. Items are copied into a List<Object>
         * for the adapter. A null or empty result hides the entire root view rather than showing
         * an empty list.
         */
        private void loadData(FeedList<Feed> localeFeedGroups) {
        if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
            List<Object> data = new LinkedList<Object>();
            data.addAll(localeFeedGroups);
            mAdapter = new FeedArticleAdapter(getActivity(), data, null, ArticleListener);
            mListLayout.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

        } else {
            mainView.setVisibility(View.GONE);
        }
    }
}
