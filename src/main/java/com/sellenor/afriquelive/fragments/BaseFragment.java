/*
 * Supplies the shared life cycle the app's fragments extend: onAttach fetches Settings, onCreate
 * resolves the country code and joins the EventBus, and onCreateView inflates the layout, finds
 * the common views and calls loadFragment. Work reaches subclasses through handleMessage, either
 * from sendMessage via a main-thread Handler or from Messages events posted on the bus. Subclasses
 * override the empty hooks loadFragment, updateFragment, loadMostView, refresh and reload, and the
 * on* callbacks. Views found in initViews are null when the layout lacks them.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's fragments: the "param1"/"param2" arguments, the common views, the message
 * loop (702 load, 703 update, 706 most viewed) and the event bus.
 */
public class BaseFragment extends Fragment {

    /**
     * Resolved in onCreate. When Settings exists it falls back to the last selected code ("" if
     * none), so it is not null afterwards.
     */
    protected String mCode;
    protected String mRoom;
    protected UserComment mUComment;
    protected FeedManager mFeedMan;
    protected Context mContext;
    protected FragmentActivity mActivity;
    protected View mainView;
    protected LayoutInflater mInflater;
    protected Settings mSettings;
    protected ViewUtilities mVu;
    protected Bundle mBundle;
    protected int mTitle;
    protected int mTitleIcon;
    protected RecyclerView mCategoryView;
    protected RecyclerView mCategoryAddView;
    protected RecyclerView mListLayout;
    protected RecyclerView mMostReadList;
    protected View mMostReadBlock;
    protected View mSubtitle;
    protected View mSubTitleCategorie;
    protected View mSubTitleCategorieAdd;
    protected View mLoadingBox;
    protected LinearLayoutManager mLayoutManager;
    @SuppressWarnings("rawtypes")
    protected RecyclerView.Adapter mAdapter;

    /**
     * 0 means getFragmentLayout() is used; set it with setRootLayout before the view is created.
     */
    private int mRootLayout;

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread. It
     * passes the whole data bundle, MSG_ID included, to handleMessage.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            BaseFragment.this.handleMessage(data.getInt("MSG_ID"), data);
        }
    };

    public BaseFragment() {
    }

    /**
     * The caller's bundle goes under "param2" and becomes mBundle in onCreate.
     */
    public static BaseFragment newInstance(String param1, Bundle param2) {
        BaseFragment fragment = new BaseFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
        // Fetched here so onCreate can fall back to the last selected code.
        mSettings = Settings.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBundle = args.getBundle("param2");
            // The "_int" keys are read only when present, so title and icon values set otherwise
            // are not reset to 0.
            if (args.containsKey("param1_int")) mTitle = args.getInt("param1_int");
            if (args.containsKey("param2_int")) mTitleIcon = args.getInt("param2_int");
            // mBundle's "code" takes precedence over the arguments' "code"; saved state below
            // overrides both, and the stored selection is used only if the code is still null.
            if (mBundle != null && mBundle.getString("code") != null) mCode = mBundle.getString("code");
            else if (args.getString("code") != null) mCode = args.getString("code");
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null) mCode = savedInstanceState.getString("code");
            // mBundle is restored from saved state only when the arguments carried none.
            if (mBundle == null) mBundle = savedInstanceState.getBundle("param2");
        }
        if (mCode == null && mSettings != null) mCode = mSettings.getLastSelectedCode();
        // registered while it exists, so events posted while another screen covers it still arrive
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mActivity = getActivity();
        mContext = getActivity();
        // The view is inflated once and kept, so a fragment coming back from the back stack reuses
        // it. The helpers are rebuilt and loadFragment runs on every view creation.
        if (mainView == null) mainView = inflater.inflate(getRootLayout(), container, false);
        mSettings = Settings.getInstance(mActivity);
        mFeedMan = new FeedManager(mActivity);
        mVu = new ViewUtilities();
        initViews();
        loadFragment(mBundle);
        return mainView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate, where isRegistered guards against EventBus
        // rejecting a second registration of the same subscriber.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the resolved code and bundle lets onCreate restore them when the fragment is
        // recreated.
        outState.putString("code", mCode);
        outState.putBundle("param2", mBundle);
    }

    protected void setRootLayout(int layoutRes) {
        mRootLayout = layoutRes;
    }

    protected int getRootLayout() {
        return mRootLayout != 0 ? mRootLayout : getFragmentLayout();
    }

    protected int getFragmentLayout() {
        return R.layout.fragment_base;
    }

    /** Finds the common views; each layout holds only some of them. */
    protected void initViews() {
        if (mainView == null) return;
        mCategoryView = mainView.findViewById(R.id.categoryList);
        mCategoryAddView = mainView.findViewById(R.id.categoryAddList);
        mListLayout = mainView.findViewById(R.id.list);
        mMostReadList = mainView.findViewById(R.id.mostReadList);
        mMostReadBlock = mainView.findViewById(R.id.mostReadBlock);
        mSubtitle = mainView.findViewById(R.id.subtitle);
        mSubTitleCategorie = mainView.findViewById(R.id.subTitleCategorie);
        mSubTitleCategorieAdd = mainView.findViewById(R.id.subTitleCategorieAdd);
        mLoadingBox = mainView.findViewById(R.id.loadingBox);
        // A fresh manager on every call, since one LinearLayoutManager can serve only one
        // RecyclerView.
        mLayoutManager = new LinearLayoutManager(mActivity);
    }

    protected void loadFragment(Bundle b) {
    }

    protected void updateFragment(Bundle b) {
    }

    protected void loadMostView() {
    }

    public void refresh() {
    }

    public void reload() {
    }

    protected void showLoadingBox() {
        if (mLoadingBox == null) return;
        mLoadingBox.setVisibility(View.VISIBLE);
        // Shows the progress bar and hides the empty text, the reverse of showMsgBox.
        View progress = mLoadingBox.findViewById(R.id.progressBar1);
        if (progress != null) progress.setVisibility(View.VISIBLE);
        View text = mLoadingBox.findViewById(R.id.emptyText);
        if (text != null) text.setVisibility(View.GONE);
    }

    protected void hideLoadingBox() {
        if (mLoadingBox != null) mLoadingBox.setVisibility(View.GONE);
    }

    /** Shows a text in the loading box instead of the progress bar. */
    protected void showMsgBox(int stringRes) {
        if (mLoadingBox == null) return;
        mLoadingBox.setVisibility(View.VISIBLE);
        View progress = mLoadingBox.findViewById(R.id.progressBar1);
        // The instanceof checks also skip missing views, which findViewById returns as null.
        if (progress instanceof ProgressBar) progress.setVisibility(View.GONE);
        View text = mLoadingBox.findViewById(R.id.emptyText);
        if (text instanceof TextView) {
            ((TextView) text).setText(stringRes);
            text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queues the id on the main thread. The handler gets the keys of b, plus "MSG_ID" and b itself
     * under "PAYLOAD".
     */
    public void sendMessage(int id, Bundle b) {
        // Copying b keeps its keys at the top level, so the handler reads the data like b itself.
        // For example, b holding "code" yields data with "code", "MSG_ID" and "PAYLOAD".
        Bundle data = b != null ? new Bundle(b) : new Bundle();
        data.putInt("MSG_ID", id);
        if (b != null) data.putBundle("PAYLOAD", b);
        Message msg = mHandler.obtainMessage();
        // "what" is set too, so the id is visible without reading the bundle.
        msg.what = id;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    protected void handleMessage(int id, Bundle b) {
        // Id 705 calls reload, and unknown ids are ignored. Subclasses override this to handle
        // more ids and call super for these.
        switch (id) {
            case 702:
                loadFragment(b);
                break;
            case 703:
                updateFragment(b);
                break;
            case 705:
                reload();
                break;
            case 706:
                loadMostView();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages evt) {
        // Bus events pass their payload as is, which may be null, while sendMessage always
        // delivers a bundle. Handlers must therefore accept a null b.
        if (evt == null) return;
        handleMessage(evt.getId(), evt.getPayload());
    }

    public int getTitle() {
        return mTitle;
    }

    public int getTitleIcon() {
        return mTitleIcon;
    }

    public void setTitle(int title) {
        mTitle = title;
    }

    public void setTitleIcon(int icon) {
        mTitleIcon = icon;
    }

    /** The chat room of a user: a hash of the email or user id, also kept in mRoom. */
    protected String getRoomKey(String emailOrUserId) {
        // The room is Utils.getSHA1 of "me_" plus the id; a null id gives a null room.
        mRoom = emailOrUserId == null ? null : Utils.getSHA1("me_" + emailOrUserId);
        return mRoom;
    }

    public void onFindUsersProfile(UsersRequest data) {
    }

    public void onGetMostView(MostViewData data) {
    }

    public void onCommentsResponse(MessagesResponse data) {
    }

    /** Tapping an article records its tags as the user's interests. */
    public static void saveTags(Context context, Feed feed) {
        // Nothing is saved for a null context or feed, or for a feed with no tags.
        if (context == null || feed == null || feed.getTags() == null || feed.getTags().equals("")) return;
        // The application context keeps the DAO from holding an activity while the thread runs.
        final MyFeedDao dao = new MyFeedDao(context.getApplicationContext());
        final String tags = feed.getTags();
        // The DAO write runs on a plain background thread so the tap doesn't block the UI. Nothing
        // reports when it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dao.addUserTags(tags);
            }
        }).start();
    }
}
