package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.afriquelive.FeedSelectionActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.premium.R;

import java.util.HashMap;
import java.util.List;

/**
 * Pages one feed fragment per active news category, as listed in FragmentsController.mFeedFragments,
 * with the category titles in a tab strip.
 */
public class NewsTabFragment extends Fragment {

    private ViewPager mPager;
    private NewsPagerAdapter mPagerAdapter;

    public NewsTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    // The news sources (FeedSelectionActivity) are chosen from the news tab's menu.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_feed_selection, Menu.NONE, R.string.title_activity_feed_selection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_feed_selection) return super.onOptionsItemSelected(item);
        startActivity(new Intent(getActivity(), FeedSelectionActivity.class));
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPager = new ViewPager(getActivity());
        // A fixed id, so the pages kept by the child manager are found again when the view is rebuilt.
        mPager.setId(R.id.pager);
        PagerTabStrip strip = new PagerTabStrip(getActivity());
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP;
        mPager.addView(strip, lp);
        mPagerAdapter = new NewsPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        return mPager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPager = null;
        mPagerAdapter = null;
    }

    /**
     * The category of the page shown, or of the first page before the pager exists.
     */
    public String getCategory() {
        List<HashMap<String, Object>> feeds = FragmentsController.mFeedFragments;
        int index = mPager != null ? mPager.getCurrentItem() : 0;
        if (feeds != null && index < feeds.size() && feeds.get(index).get("category") != null) {
            return (String) feeds.get(index).get("category");
        }
        return "News";
    }

    /**
     * Shows the categories added to mFeedFragments since the last call.
     */
    public void updatePager() {
        if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
    }

    private static class NewsPagerAdapter extends FragmentPagerAdapter {

        NewsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        private List<HashMap<String, Object>> feeds() {
            return FragmentsController.mFeedFragments;
        }

        @Override
        public int getCount() {
            return feeds() == null ? 0 : feeds().size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) feeds().get(position).get("Fragment");
        }

        // Pages are told apart by their fragment, so a category inserted in front keeps the others.
        @Override
        public long getItemId(int position) {
            return System.identityHashCode(getItem(position));
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) == object) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (String) feeds().get(position).get("category");
        }
    }
}
