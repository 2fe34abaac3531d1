/*
 * Shows the comment thread for a topic in a vertical RecyclerView. loadFragment and updateFragment
 * read code, topic and showTitle from the bundle they get, need a stored user email, and then ask
 * mFeedMan to pull comments with mRemoteOperationListener. That listener hides the loading box and
 * passes a non-empty result to loadData, which swaps the list into the adapter. It also queues the
 * topic with FeedUpdateService. prependData pushes single new comments onto the top of the same
 * list. A tap on an avatar opens ProfileActivity, either for the comment's author or for the
 * current user.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsFragment extends BaseFragment {

    FloatingActionButton mAddButton;
    RecyclerView mListLayout;
    RecyclerView.Adapter mCommentRAdapter;
    /**
     * The list bound to the adapter; each loadData replaces it, and prependData grows it at index
     * 0.
     */
    List<Map<String, String>> mCommentsList;
    String mRoom = "radio_general";
    String mTopic = "";
    /**
     * When true, the title view is shown and loadComments does not show the loading box.
     */
    Boolean mShowTitle = false;
    LinearLayoutManager mLayoutManager;

    /**
     * Passed to every pullGeneralComments call, so both the first load and every reload finish
     * here.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullComments(Map<?,?> result) {
            hideLoadingBox();

            // Only a non-empty result replaces the list and queues the topic; a null or empty
            // result leaves the current comments and only hides the loading box.
            if(result != null && !result.isEmpty()){
                loadData(result);
                //open comment service
                Bundle bundle = new Bundle();
                bundle.putString("code",mCode);
                bundle.putString("topic",mTopic);
                // When no service instance exists, the topic is not queued and the comments are
                // still shown.
                if(FeedUpdateService.getInstance() != null){
                    FeedUpdateService.getInstance().queueTopic(bundle);
                }
            }
        }
    };

    /**
     * Passed to the adapter for both of its click slots. A view tagged with a UserComment opens
     * that author's profile, and any other tag, including none, opens the current user's own
     * profile.
     */
    View.OnClickListener mOtherAvatarlistener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof UserComment) {
                UserComment currentComment = (UserComment) v.getTag();
                loadUserProfile(currentComment);
            } else {
                loadMyUserProfile();
            }
        }
    };

    View tvCommentTitle;

    public CommentsFragment() {
        // Required empty public constructor
    }

    /**
     * Title and icon are set on the fragment at once; the data bundle is stored under "param2",
     * the key onCreate reads back from a saved state.
     */
    public static CommentsFragment newInstance(int param1, int param2, Bundle data) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        fragment.setTitle(param1);
        fragment.setTitleIcon(param2);
        args.putInt("param1_int", param1);
        args.putInt("param2_int", param2);
        args.putBundle("param2", data);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and the comment list across configuration
        // changes.
        setRetainInstance(true);

        // Topic and title flag are restored only from a saved state that holds a "param2" bundle;
        // a fresh instance gets them later through loadFragment.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("param2")){
            Bundle intentData = savedInstanceState.getBundle("param2");
            if(intentData.containsKey("topic"))mTopic = intentData.getString("topic");
            if(intentData.containsKey("showTitle"))mShowTitle = intentData.getBoolean("showTitle");
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setRootLayout(R.layout.fragment_comments);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        mAddButton = (FloatingActionButton) mainView.findViewById(R.id.addButton);
        mListLayout = (RecyclerView) mainView.findViewById(R.id.list);

        mListLayout.addItemDecoration(new MarginDecoration(mContext));
        // Fixed size lets the RecyclerView skip measuring itself again when its items change.
        mListLayout.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);

        tvCommentTitle = mainView.findViewById(R.id.comments_title);
    }

    /**
     * Unlike updateFragment, this path sets up the add button, tells the user when no email is
     * stored, and clears the list before it loads.
     */
    @Override
    protected void loadFragment(Bundle b) {

        mCode = b.getString("code");
        mTopic = b.getString("topic");
        mShowTitle = b.getBoolean("showTitle");

        // The button is shown only when the bundle has a "withButton" key, whatever its value, and
        // it opens the message dialog for the current topic.
        if (b.containsKey("withButton") && mAddButton != null) {
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity act = (BaseActivity) getActivity();
                    act.openMessageDialog(mTopic, null);
                }
            });
        }

        String email = Settings.getInstance(getActivity()).getUserEmail();
        // Comments are pulled per user, so with no stored email nothing is requested and the user
        // sees a failure message.
        if (email == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        if(mShowTitle && tvCommentTitle != null){
            tvCommentTitle.setVisibility(View.VISIBLE);
        }

        loadComments(mCode, mTopic, email);
    }

    @Override
    protected void updateFragment(Bundle b) {

        mCode = b.getString("code");
        mTopic = b.getString("topic");
        mShowTitle = b.getBoolean("showTitle");

        String email = Settings.getInstance(getActivity()).getUserEmail();
        // A refresh with no email returns without loading anything and without a message.
        if (email == null) {
            return;
        }

        // A reload keeps the current items on screen until the listener swaps in the new list.
        reloadComments(mCode, mTopic, email);
    }

    /**
     * ProfileActivity receives the comment's author as a serializable extra, together with the
     * current code.
     */
    private void loadUserProfile(UserComment user){
        Intent mainIntent = new Intent(mContext,ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", user);
        bundle.putString("code", mCode);
        mainIntent.putExtras(bundle);
        startActivity(mainIntent);
    }

    /**
     * Builds a UserComment from the stored nickname and email, so ProfileActivity gets the same
     * extras as for another user, plus myProfile set to true.
     */
    private void loadMyUserProfile(){
        UserComment user = new UserComment();
        user.setName(mSettings.getUserNickname());
        user.setFeeduser(mSettings.getUserEmail());

        Intent mainIntent = new Intent(mContext,ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", user);
        bundle.putString("code", mCode);
        bundle.putBoolean("myProfile", true);
        mainIntent.putExtras(bundle);
        startActivity(mainIntent);
    }

    private void loadComments(String code, String topic, String email) {

        //show loading box
        if(mCommentRAdapter != null){
            ((CommentRecyclerAdapter)mCommentRAdapter).clear();
        }

        // With the title shown, the loading box is skipped; in both cases onPullComments hides it
        // when the result arrives.
        if(!mShowTitle)showLoadingBox();

        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    private void reloadComments(String code, String topic, String email) {

        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    /**
     * Returns null for a null or empty list; loadData always passes at least one entry, so there
     * it always gets an adapter.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> cList) {

        if (cList != null && !cList.isEmpty()) {
            return new CommentRecyclerAdapter(mContext, cList, mOtherAvatarlistener,mOtherAvatarlistener);
        }
        return null;
    }

    /**
     * Inserts at index 0, so the new comment comes first; nothing is inserted before the first
     * loadData has set mCommentsList.
     */
    public void prependData(Map<String, String> mapData){

        if(mCommentsList != null && mapData != null){
            mCommentsList.add(0, mapData);
        }

        // The adapter is notified only on the main thread; a call from any other thread changes
        // the list but does not redraw it.
        if(mCommentRAdapter != null && (Looper.myLooper() == Looper.getMainLooper())){
            mCommentRAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The "COMMENTS" value is cast to a list of string maps; if it is not a List, the cast throws
     * ClassCastException, which is caught, so the current list stays on screen.
     */
    public void loadData(Map<?,?> data) {

        if(data == null || !data.containsKey("COMMENTS"))return;

        try {
            List<Map<String, String>> cList = (List<Map<String, String>>) data.get("COMMENTS");

            // an empty placeholder entry is shown when there are no comments
            if (cList == null || cList.isEmpty()) {
                cList = new ArrayList<Map<String, String>>();
                Map<String, String> element = new HashMap<>();
                element.put("", "");
                cList.add(element);
            }
            if (cList != null && !cList.isEmpty()) {
                mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
                // The synchronized wrapper is backed by cList itself, so later prepends write into
                // the list taken from the result.
                mCommentsList = Collections.synchronizedList(cList);
                // The first load creates the adapter and attaches it; later loads hand the new
                // list to the existing adapter.
                if (mCommentRAdapter == null) {
                    mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);

                    if(mListLayout != null)mListLayout.setAdapter(mCommentRAdapter);
                } else {
                    ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                }

                if(Looper.myLooper() == Looper.getMainLooper())mCommentRAdapter.notifyDataSetChanged();

                // Each load scrolls back to the first item.
                if(mListLayout != null)mListLayout.scrollToPosition(0);


            }
        }catch (ClassCastException e){
        }
    }
}
