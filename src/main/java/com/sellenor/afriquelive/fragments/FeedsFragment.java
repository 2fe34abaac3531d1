/*
 * Shows a category's stored articles, optionally narrowed to one trend tag, and pages in more as
 * the user scrolls. query is the single source for both the first page, fetched off the UI thread
 * by reload, and the later pages, fetched by the scroll listener with the current list size as
 * offset. mArticles is shared with the adapter and is only changed on the main thread, through
 * onPostExecute or a posted runnable. mSearch selects between the category query and the tag
 * search, and reload must run again after it changes.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedArticleAdapter;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stored articles of one news category ("feed_category") of country "feed_code", newest
 * first. Any message of the feed service for the category reloads them; a tap opens the article.
 */
public class FeedsFragment extends BaseFragment {

    private String mCategory;
    private final List<Object> mArticles = new ArrayList<>();
    private FeedArticleAdapter mArticleAdapter;
    private MyFeedDao mFeedDao;
    // The tag of the trend searched for, or null for the whole category
    private String mSearch;

    public FeedsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing "feed_code" keeps whatever mCode already holds instead of overwriting it
            // with null.
            if (args.getString("feed_code") != null) mCode = args.getString("feed_code");
            mCategory = args.getString("feed_category");
            // The caller may supply its own layout; without "layout_view" the default
            // fragment_feed_lib is used.
            setRootLayout(args.getInt("layout_view", R.layout.fragment_feed_lib));
        }
        mFeedDao = new MyFeedDao(getActivity());
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_feed_lib;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The adapter holds mArticles itself, so every later change to that list must be followed
        // by a notify call.
        mArticleAdapter = new FeedArticleAdapter(mActivity, mArticles, null, mArticleListener);
        mListLayout.setLayoutManager(mLayoutManager);
        mListLayout.setAdapter(mArticleAdapter);
        mListLayout.clearOnScrollListeners();
        mListLayout.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The offset is the number of rows already shown: with 20 articles on screen,
                // query(20) returns the next page, which is inserted at positions 20 onward.
                final int curSize = mArticles.size();
                final List<Feed> more = query(curSize);
                if (more.isEmpty()) return;
                // The rows are added in a posted runnable, because the adapter may not be changed
                // inside the scroll callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mArticles.addAll(more);
                        mArticleAdapter.notifyItemRangeInserted(curSize, more.size());
                    }
                });
            }
        });
    }

    @Override
    protected void loadFragment(Bundle b) {
        // Opening the fragment always shows the whole category again and drops any earlier tag
        // search.
        mSearch = null;
        reload();
    }

    private List<Feed> query(int offset) {
        // mSearch is read when the query runs, so a page loaded while a search is active continues
        // the search results.
        return mSearch == null ? mFeedDao.getFeedsByCategory(mCode, mCategory, offset)
                : mFeedDao.searchFeeds(mCode, mCategory, mSearch, offset);
    }

    /** 520: a trend was tapped; the category lists its articles holding the tag. */
    @Override
    protected void handleMessage(int id, Bundle b) {
        // Every other message, and a 520 without a bundle, is passed on to the base handling
        // unchanged.
        if (id != 520 || b == null) {
            super.handleMessage(id, b);
            return;
        }
        mSearch = b.getString("search");
        reload();
    }

    @Override
    public void reload() {
        // Before initViews has built the adapter there is nothing to fill, so early messages are
        // ignored.
        if (mArticleAdapter == null) return;
        // The loading box only covers an empty list, so a refresh keeps the current articles
        // visible until the new ones arrive.
        if (mArticles.isEmpty()) showLoadingBox();
        new AsyncTask<Void, Void, List<Feed>>() {
            @Override
            protected List<Feed> doInBackground(Void... voids) {
                return query(0);
            }

            @Override
            protected void onPostExecute(List<Feed> feeds) {
                // The first page replaces the whole list, so rows from an earlier search or
                // earlier pages disappear.
                mArticles.clear();
                mArticles.addAll(feeds);
                mArticleAdapter.notifyDataSetChanged();
                if (feeds.isEmpty()) showMsgBox(R.string.no_feed_entry);
                else hideLoadingBox();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    FeedArticleAdapter.ArticleClickListener mArticleListener = new FeedArticleAdapter.ArticleClickListener() {
        @Override
        public void onClick(Feed f) {
            // The article is marked as read before the viewer opens.
            BaseFragment.saveTags(mContext, f);
            mFeedDao.markAsRead(f);
            Intent intent = new Intent(getActivity(), FeedViewActivity.class);
            for (Map.Entry<String, String> entry : MyFeedDao.getMapFromFeed(f).entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // "code" is put after the feed's own fields, so it overrides any "code" key in the
            // feed map.
            intent.putExtra("code", mCode);
            startActivity(intent);
        }
    };

    /**
     * The handler is bound to the main looper, so reload starts on the UI thread whatever thread
     * sends the message, and the message content is ignored.
     */
    private final Handler mFeedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            reload();
        }
    };

    /**
     * Receives the feed service's messages for this category.
     */
    public Handler getHandler() {
        return mFeedHandler;
    }
}
