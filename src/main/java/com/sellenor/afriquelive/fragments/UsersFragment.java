/*
 * Collects the users of a country's comment topics into a name list. reload clears everything and
 * asks for the topics; onPullTopics then asks for the comments of each named topic with the same
 * listener. Each onPullComments response adds the writers not yet seen, so the list grows as
 * responses arrive. mUsers and the names adapter are filled together, so a row position also
 * indexes mUsers.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users who wrote in the country's comment topics, one row each; a tap opens their profile.
 */
public class UsersFragment extends BaseFragment {

    /**
     * mUsers and mNames must stay the same length and order, because a tap at position i opens
     * mUsers.get(i).
     */
    private final List<UserComment> mUsers = new ArrayList<>();
    /**
     * Holds one key per user already listed: the feeduser when present, otherwise the name.
     */
    private final Set<String> mSeen = new HashSet<>();
    private ArrayAdapter<String> mNames;

    public UsersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_users);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mNames = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1);
        ListView list = (ListView) mainView.findViewById(R.id.users_list);
        list.setAdapter(mNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                // This relies on mUsers and the adapter being in the same order.
                b.putSerializable("UserComment", mUsers.get(position));
                b.putString("code", mCode);
                startActivity(new Intent(getActivity(), ProfileActivity.class).putExtras(b));
            }
        });
    }

    @Override
    protected void loadFragment(Bundle b) {
        reload();
    }

    @Override
    public void reload() {
        // All three collections are cleared together, so the position alignment holds across
        // reloads.
        mUsers.clear();
        mSeen.clear();
        mNames.clear();
        showLoadingBox();
        mFeedMan.pullTopics(mCode, mSettings.getUserEmail(), mListener);
    }

    OnRemoteOperationListenerImpl mListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullTopics(Map<?, ?> result) {
            Object topics = result != null ? result.get("TOPICS") : null;
            if (!(topics instanceof List) || ((List<?>) topics).isEmpty()) {
                showMsgBox(R.string.no_user_entry);
                return;
            }
            for (Object topic : (List<?>) topics) {
                if (topic instanceof Map && ((Map<?, ?>) topic).get("name") != null) {
                    // One comment request is sent for each topic with a name, and every result
                    // comes back to this same listener; topics without a name are skipped.
                    mFeedMan.pullGeneralComments(mCode, (String) ((Map<?, ?>) topic).get("name"),
                            mSettings.getUserEmail(), this);
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPullComments(Map<?, ?> result) {
            Object comments = result != null ? result.get("COMMENTS") : null;
            if (comments instanceof List) {
                for (Object row : (List<?>) comments) {
                    if (!(row instanceof Map)) continue;
                    // The cast is unchecked: the row is only known to be a Map, and its entries
                    // are assumed to be strings.
                    UserComment user = UserComment.fromComment((Map<String, String>) row);
                    // Two rows with the same feeduser but different names become one entry; a row
                    // with no feeduser is matched by name.
                    String key = user.getFeeduser() != null ? user.getFeeduser() : user.getName();
                    // Set.add returns false for a key already present, so a duplicate is skipped
                    // before anything is added; rows with no name are skipped too.
                    if (user.getName() == null || key == null || !mSeen.add(key)) continue;
                    mUsers.add(user);
                    mNames.add(user.getName());
                }
            }
            // This runs after every response, so an early empty response can show the message and
            // a later one then hides it again.
            if (mUsers.isEmpty()) showMsgBox(R.string.no_user_entry);
            else hideLoadingBox();
        }
    };
}
