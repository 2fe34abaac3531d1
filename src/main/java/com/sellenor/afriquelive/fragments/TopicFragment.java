/*
 * Shows a country's comment topics as tags and passes the chosen one to the hosting
 * CommentsActivity. loadFragment reads the country code and the stored user email, then requests
 * topics through mFeedMan.pullTopics. The reply reaches mRemoteOperationListener, which feeds
 * loadData. loadData shows up to seven names plus a see-more tag that opens a dialog listing every
 * topic, and both views share one click listener. The host must be a CommentsActivity, because tag
 * clicks are cast to it.
 */
package com.sellenor.afriquelive.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopicFragment extends BaseFragment {


    List<Map<String, ?>> mTopicList;
    String mTopic = "news";
    private Dialog mTopicsDialog;
    private TagGroup mTopicTagGroup;
    String[] tags = null;


    public static TopicFragment newInstance(int param1, int param2, Bundle bundle) {
        TopicFragment fragment = new TopicFragment();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mTopicList, tags and mTopicsDialog across configuration
        // changes.
        this.setRetainInstance(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("param2")) {

                Bundle args = savedInstanceState.getBundle("param2");
                // mTopic is restored only when the saved "param2" bundle holds both "room" and
                // "topic"; otherwise it stays "news".
                if (args.containsKey("room") && args.containsKey("topic")) {
                    mTopic = args.getString("topic");
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_comments_topic);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void initViews() {
        super.initViews();
        mTopicTagGroup = (TagGroup) mainView.findViewById(R.id.tag_group);
    }


    @Override
    protected void loadFragment(Bundle b) {

        // b must be non-null here.
        mCode = b.getString("code");

        String userEmail = Settings.getInstance(getActivity()).getUserEmail();
        // Without a stored email no request is made. The user only sees the request-failed
        // message, and no loading box is shown.
        if (userEmail == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        loadTopics(mCode, userEmail);
    }


    private void loadTopics(String code, String email) {
        showLoadingBox();
        mFeedMan.pullTopics(code, email, mRemoteOperationListener);
    }


    private void loadData(Map<?, ?> response) {
        if (response != null
                && !response.containsKey("TOPICS")) {
            return;
        }

        mTopicList = (List<Map<String, ?>>) response.get("TOPICS");

        List<String> val = new ArrayList<>();

        // Show at most seven topics, followed by a "see more" tag when the limit is reached
        boolean limitReached = false;
        // Counting stops at seven, and reaching seven sets the flag even when there are exactly
        // seven topics. For example, 3 topics give 3 tags, 7 give 7 plus see-more, and 10 give the
        // first 7 plus see-more.
        int i = 0;

        for (Map<String, ?> topic : mTopicList) {
            val.add((String) topic.get("name"));
            i++;
            if (i >= 7) {
                limitReached = true;
                break;
            }
        }

        if (limitReached) {
            val.add(mContext.getString(R.string.see_more));
        }

        tags = val.toArray(new String[0]);
        // An empty topic list leaves the tag group and its listener as they were.
        if (tags != null && tags.length > 0) {

            mTopicTagGroup.setTags(tags);
            mTopicTagGroup.setOnTagClickListener(mTagClickListener);
        }

        String lastTopic = Settings.getInstance(getActivity()).getLastTopic(mCode);
        // With no last topic saved for this code, the first tag, if any, is opened. The host must
        // be a CommentsActivity.
        if ((lastTopic == null || lastTopic.equals("")) && tags.length > 0) {
            ((CommentsActivity) getActivity()).loadTopic(tags[0]);
        }
    }

    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {

            // See-more is recognized by its display text, compared with the same localized string
            // that loadData appended.
            if (tag.equals(mContext.getString(R.string.see_more))) {
                showAllTopicsDialog(mTopicList);
            } else {
                // Closes the all-topics dialog, if one was opened, before switching topics.
                if (mTopicsDialog != null)
                    mTopicsDialog.dismiss();

                ((CommentsActivity) getActivity()).loadTopic(tag);
            }
        }
    };


    /**
     * Shows a dialog listing all topics as tags.
     *
     * @param topics topics to show
     */
    private void showAllTopicsDialog(List<Map<String, ?>> topics) {

        mTopicsDialog = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.topics_dialog, null);

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The dialog content is at least 80% of the visible window width, for example 864 px for a
        // 1080 px frame.
        view.setMinimumWidth((int) (displayRectangle.width() * 0.8f));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Afriquelive);
        builder.setView(view);

        String[] val = new String[topics.size()];
        int i = 0;

        TagGroup group = (TagGroup) view.findViewById(R.id.tag_group);

        for (Map<String, ?> topic : topics) {
            val[i] = (String) topic.get("name");
            i++;
        }

        group.setTags(val);
        // Reusing mTagClickListener means a tap in the dialog loads that topic and then dismisses
        // the dialog through mTopicsDialog.
        group.setOnTagClickListener(mTagClickListener);

        // The built dialog replaces the plain Dialog created above, and it is the one the tag
        // listener dismisses.
        mTopicsDialog = builder.create();
        mTopicsDialog.setCancelable(true);
        mTopicsDialog.show();
    }

    /**
     * Request Listeners
     */

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullTopics(Map<?, ?> response) {
            //If the fragment is not attached to the current activity, skip executing the following code
            if(getActivity() == null) return;

            // An empty or null response only hides the loading box and leaves the tags unchanged.
            hideLoadingBox();

            if (response != null && !response.isEmpty()) {

                if (mTopicTagGroup != null)
                    mTopicTagGroup.setOnTagClickListener(mTagClickListener);

                loadData(response);
            }
        }

    };
}
