/*
 * Shows a user's uploaded media in a three-column grid. loadFragment takes the country code and a
 * serialized UserComment from the bundle, then requests that user's uploads. The presence of a
 * "myProfile" key in the bundle chooses between the private and the public request. Both requests
 * report to mRemoteOperationListener, whose onPullComments turns the "MESSAGES" list into a
 * MediaAdapter.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.adapters.MediaAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.List;
import java.util.Map;

public class UploadsFragment extends BaseFragment {

    /**
     * Declaring this field hides the mListLayout inherited from BaseFragment; initViews fills this
     * one.
     */
    RecyclerView mListLayout;
    RecyclerView.Adapter mAdapter;

    public static UploadsFragment newInstance(int param1, int param2, Bundle bundle) {

        UploadsFragment fragment = new UploadsFragment();
        Bundle args = new Bundle();

        fragment.setTitle(param1);
        fragment.setTitleIcon(param2);

        args.putInt("param1_int", param1);
        args.putInt("param2_int", param2);

        args.putBundle("param2", bundle);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_uploads);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void initViews() {
        super.initViews();

        mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mContext));
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
        mListLayout.setLayoutManager(layoutManager);
    }


    @Override
    protected void loadFragment(Bundle b) {

        // Needs a bundle holding "code" and a serialized "UserComment"; without a bundle
        // nothing loads.
        if (b == null) return;

        mCode = b.getString("code");
        mUComment = (UserComment) b.getSerializable("UserComment");
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        // Only the presence of "myProfile" matters, not its value.
        if(b.containsKey("myProfile")){
            loadMyUploads(mUComment.getFeeduser(), mCode);
        }else {
            loadPublicUploads(mUComment.getFeeduser(), mCode);
        }
    }


    private void loadMyUploads(String email, String code) {
        showLoadingBox();
        // Both requests use a room key that getRoomKey derives from the user's feed identifier.
        String room = getRoomKey(email);
        mFeedMan.get_my_medias(code, email, null, room, mRemoteOperationListener);
    }


    private void loadPublicUploads(String email, String code) {
        showLoadingBox();
        String room = getRoomKey(email);
        mFeedMan.get_public_medias(code, email, null, room, mRemoteOperationListener);
    }


    private void loadData(Map<?, ?> response) {
        if (response != null
                && !response.containsKey("MESSAGES")) {
            return;
        }

        List<Map<String, String>> msgList = (List<Map<String, String>>) response.get("MESSAGES");
        mAdapter = loadCommentOnRecyclerList(msgList);
        mListLayout.setAdapter(mAdapter);
    }


    private MediaAdapter loadCommentOnRecyclerList(List<Map<String, String>> list) {

        // An empty or missing list yields no adapter, so setAdapter(null) in loadData clears the
        // grid.
        if (list == null || list.isEmpty()) {
            return null;
        }

        return new MediaAdapter(getActivity(), list, null, null);
    }


    /**
     * Request Listeners
     */

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullComments(Map<?, ?> response) {

            hideLoadingBox();

            // An empty or null response only hides the loading box and keeps the current grid.
            if (response != null && !response.isEmpty()) {
                loadData(response);
            }
        }

    };
}
