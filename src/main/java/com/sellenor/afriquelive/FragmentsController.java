/*
 * Runs the app's main screen: a toolbar, a left drawer for the user and menu items, a right drawer
 * of trends, a bottom navigation bar that swaps fragments in R.id.home_container, and a player bar
 * for the current stream. onCreate reads the country, station and notification parameters from
 * saved state or intent extras, falls back to Settings, and binds the services and views. It then
 * drives the rest of loading by posting message IDs to msgHandler: 304 leads to 305, which builds
 * every channel and feed fragment map once and opens the home fragment. Playback events also
 * arrive on msgHandler as IDs and update the play button, title, logo and VU meter. msgFeedHandler
 * is registered with Settings and routes per-category feed events to the FeedsFragment handlers
 * kept in channelsMap, creating a feed fragment for a category it has not seen.
 */
package com.sellenor.afriquelive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenor.AppUtils;
import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.adapters.DrawerTrendsAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.fragments.DiscoverHomeFragment;
import com.sellenor.afriquelive.fragments.DiscoverStationFragment;
import com.sellenor.afriquelive.fragments.FeedsFragment;
import com.sellenor.afriquelive.fragments.HomeFragment;
import com.sellenor.afriquelive.fragments.NewsTabFragment;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.fragments.StationFavoritesFragment;
import com.sellenor.afriquelive.fragments.StationFindFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.TVStationFragment;
import com.sellenor.afriquelive.fragments.UsersFragment;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.BottomNavigationViewHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Single main activity per process. Most state lives in fields shared by the message handlers, so
 * many methods depend on which messages have already run. For example, mFragmentList and
 * mFeedFragments stay null until message 305 has called createFragments.
 */
public class FragmentsController extends BaseActivity {

    private static final String LOG_TAG = FragmentsController.class.getName();

    /**
     * Created lazily in loadFavoritesFragments and reused on later taps, so the favorites screen
     * keeps its state between visits.
     */
    Fragment mRadioFavoriteFragment;
    /**
     * Created on the first loadFindStation call and then reused; it is added to mButtomFragments
     * only at creation.
     */
    StationFindFragment mStationFindFragment;
    /**
     * Created on the first loadUsersFragments call and then reused in the same way as the
     * find-station fragment.
     */
    UsersFragment mUsersFragment;
    MyStationDao stationDao;
    /**
     * Filled from stationDao in createFragments for the current country code.
     */
    List<HashMap<String, String>> mTVs;
    private Context mContext;
    Settings mSettings;
    /**
     * Active feed categories for the country, reloaded from Settings on each createFeedFragments
     * call; null when Settings has none.
     */
    ArrayList<String> category_list;
    /**
     * Built once in loadHomeFragment with the country code as an argument; reloadHomeFragment
     * pushes this same instance again.
     */
    HomeFragment mHomeFragment;
    private View mHeaderView;
    private View mHeaderViewRight;
    private DrawerTrendsAdapter mDrawerAdapterRight;
    private ListView mDrawerListRight;
    BottomNavigation mBottomNavigation;
    BottomNavigationView mBottomNavigationView;

    /**
     * Fragment most recently shown in home_container, written by pushFragment and
     * loadHomeFragment.
     */
    Fragment mCurrentMainFragment = null;
    View buttonPlay;

    /**
     * Set inside the runnable posted by startVUMeterAnimation and cleared by the one posted by
     * stopVUMeterAnimation. It therefore reflects what the view actually shows, and it guards both
     * the start call and message 110.
     */
    private boolean mVumeterRunning = false;
    AnimationDrawable mVuMeterAnimation;

    ExecutorService mExecutor;

    Toolbar toolbar;

    private String mCountryName;
    private boolean mSingleCountry;
    private String mStationName, mStationUrl, mStationBr, mOnChatMessage, mStationLogoUrl;

    private String mOnFeedNotification, mFeedNotifCode, mFeedNotifCategory;
    private Bundle mNotificationBunble;

    private boolean onAlarm = false;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    public static FragmentsController instance;

    TextView textViewTitle;

    AdView adView;
    private DrawerAdapter mDrawerAdapter;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout, mDrawerLayoutRight;
    TagGroup mTopicTagGroup;
    /**
     * Becomes false only when the ListView rejects the header with IllegalStateException.
     */
    private boolean mDrawerHeaderAdded = true;
    AdRequest adRequest = null;

    Fragment mNews = null;
    private int mNewsIndex = 0;

    /**
     * Bottom-tab fragments created so far. The news fragment is checked with contains before
     * adding; the others are added only when first created, so none appears twice.
     */
    List<Fragment> mButtomFragments = new ArrayList<Fragment>();

    private View mainView = null;

    ImageView imBuffer = null;
    ImageView ivStationLogo = null;

    /**
     * Static list of feed fragment maps, replaced with a new synchronized list in createFragments.
     * addFeedFragment dereferences it, so it must not run before createFragments.
     */
    public static List<HashMap<String, Object>> mFeedFragments;

    public boolean isPaused = false;

    /**
     * Maps a lower-cased feed category to its FeedsFragment. addFeedFragment fills it;
     * getFragmentHandler and sendBroadcastFragmentsMessage read it. A second feed with the same
     * category replaces the earlier entry.
     */
    private Map<String, FeedsFragment> channelsMap = new HashMap<String, FeedsFragment>();

    /**
     * ID of the bottom item that updateButtomNav last marked as selected; -1 until the first
     * update.
     */
    private int mLastMenuButtomClicked = -1;

    /**
     * Shared by the title text and the logo views. It resolves the stream now playing back to a
     * Station through the DAO, using the country code and played URL, and opens that station.
     * Nothing happens if there is no player or no row matches.
     */
    View.OnClickListener mOnPlayTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getPlayer() == null) return;
            String playedUrl = getPlayer().getPlayedUrl();
            Station station = stationDao.getStationByURL(mCode, playedUrl);
            if (station != null) {
                openStation(station);
            }
        }
    };

    /**
     * Static accessor used, among others, by updateTrendView to build its adapter from a
     * background task callback.
     */
    public static FragmentsController getInstance(){
        return instance;
    }

    /**
     * Reached through message 307. It stops when the layout has no ad view, and hides the view
     * when the show_ads resource flag is false. Any exception thrown while loading is caught, and
     * the view is left as it is.
     */
    private void loadAds() {
        adView = (AdView) mainView.findViewById(R.id.adView);
        if (adView == null) return;

        boolean show_ads = getResources().getBoolean(R.bool.show_ads);
        if(!show_ads){
            adView.setVisibility(View.GONE);
            return;
        }

        adRequest = getAdRequest();
        try {
            adView.loadAd(adRequest);
        }catch (Exception e){

        }
    }

    /**
     * Static, so the listener below reads the same instance that loadAdsInt just created.
     */
    static InterstitialAd interstitialAd;
    /**
     * Loads an interstitial only when the show_ads resource and the Settings check both allow it.
     * The ad is shown as soon as it finishes loading, not kept for later. A failed load is only
     * reported to the empty listener.
     */
    public void loadAdsInt() {

        boolean show_ads = getResources().getBoolean(R.bool.show_ads);
        if(!show_ads){
            return ;
        }

        if (mSettings.shouldShowInterstitialAds()){
            String int_unit_id = getString(R.string.int_unit_id);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(int_unit_id);

            interstitialAd.setAdListener(new AdListener(){

                @Override
                public void onAdLoaded() {
                    // onAdLoaded is followed by a second isLoaded check before show, so show is
                    // only called on a loaded ad.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

            });


            // A fresh request is built here and is not shared with the banner's adRequest field.
            AdRequest adRequest = getAdRequest();

                try {
                    interstitialAd.loadAd(adRequest);
                }catch (Exception e){

                }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The player bar is refreshed from the bound player before super.onResume. The update, reward
     * and notification dialogs are checked on every resume, and the drawer header is refreshed
     * last so it shows profile changes made while paused.
     */
    @Override
    protected void onResume() {
        updatePlayerActionBar();
        isPaused = false;

        if(adView != null)adView.resume();
        showUpdateAvailableDialog();
        showRewardInvitationBox();
        showUserNotificationBox();
        super.onResume();
        updateUserDrawerViews(mHeaderView);
    }

    /**
     * isPaused is readable by other code while the activity is in the background.
     */
    @Override
    protected void onPause() {
        if(adView != null)adView.pause();
        isPaused = true;
        super.onPause();
    }

    /**
     * Releases the ad view and image cache and shuts down the executor. It clears the static
     * instance and unregisters the feed handler only if Settings still holds this instance's
     * handler, so a handler registered later by another instance is left alone. The player
     * notification is stopped only when nothing is playing.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception e) {
            }
        }
        DeepImageLoader.clearBitmapsCache();
        System.gc();
        if (mExecutor != null) mExecutor.shutdown();
        isPaused = true;
        instance = null;
        if (Settings.getMainHandler() == msgFeedHandler) Settings.setMainHandler(null);
        if (!isPlaying() && PlayerNotification.getInstance() != null )PlayerNotification.getInstance().stopMe();
        super.onDestroy();
        // The whole application is ended only when nothing is playing. Otherwise playback
        // continues without this screen. changeCountry clears the country, and its new list stays.
        if(!isPlaying() && !mSettings.getLastSelectedCode().equals(""))endApplication();
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_titles_new);
        init();

        //bind toolbar to activity
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            if (this instanceof FragmentsController){
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_drawer);
            }
        }
        // Published before the views are looked up, so callbacks that reach getInstance during
        // setup see this activity.
        FragmentsController.instance = this;
        mContext = this;
        mainView = findViewById(R.id.MainLinearLayout);
        // The two drawer layout fields below are looked up by the same ID. The left and right
        // drawers differ only by gravity: START for the user list and END for the trends list.
        mDrawerList = (ListView) findViewById(R.id.navList);//user drawer
        mDrawerListRight = (ListView) findViewById(R.id.navListRight);//trend drawer
        mDrawerLayoutRight = (DrawerLayout) findViewById(R.id.drawer_layout);//trend drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);

        // The DAO and Settings are created before initServices and before the saved-state reads,
        // because the fallbacks below call Settings.
        stationDao = new MyStationDao(this);
        mSettings = Settings.getInstance(this);
        mStationName = null;
        mStationUrl = null;

        isPaused = false;
        initServices();
        // Restores the values after recreation. Each key is applied only when present, so missing
        // keys keep their field defaults.
        if(savedInstanceState != null){
            if (savedInstanceState.getString("code") != null)
            {
                // mRegCode is set only when a code arrives explicitly. getRegToken passes it to
                // getToken, so with no code given the token request gets null.
                mCountryCode = savedInstanceState.getString("code");
                mRegCode = mCountryCode;
            }
            if(mCountryCode == null) mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();

            if (savedInstanceState.getString("country_name") != null)
            {
                mCountryName = savedInstanceState.getString("country_name");
            }
            if ( savedInstanceState.getString("single_country") != null)
            {
                mSingleCountry = savedInstanceState.getBoolean("single_country");
            }
            if (savedInstanceState.getString("station_name") != null)
            {
                mStationName = savedInstanceState.getString("station_name");
            }
            if (savedInstanceState.getString("station_url") != null)
            {
                mStationUrl = savedInstanceState.getString("station_url");
            }
            if (savedInstanceState.getString("station_br") != null)
            {
                mStationBr = savedInstanceState.getString("station_br");
            }
            if (savedInstanceState.getString("station_logo") != null)
            {
                mStationLogoUrl = savedInstanceState.getString("station_logo");
            }

            if (savedInstanceState.getString("on_chat_message") != null)
            {
                mOnChatMessage = savedInstanceState.getString("on_chat_message");
            }
            if (savedInstanceState.getString("onFeedNotification") != null)
            {
                mOnFeedNotification = savedInstanceState.getString("onFeedNotification");
            }

            if (savedInstanceState.getString("FeedNotificationCode") != null)
            {
                mFeedNotifCode = savedInstanceState.getString("FeedNotificationCode");
            }
            if (savedInstanceState.getString("FeedNotificationCategory") != null)
            {
                mFeedNotifCategory = savedInstanceState.getString("FeedNotificationCategory");
            }
            if(savedInstanceState.containsKey("FeedBundle")){
                mNotificationBunble = savedInstanceState.getBundle("FeedBundle");
            }

            if(savedInstanceState.containsKey("onAlarm")){
                onAlarm = savedInstanceState.getBoolean("onAlarm");
            }

        }else{

            // First launch path. The same keys are read from the launching intent, plus the
            // notification and alarm flags.
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                if (extras.getString("code") != null)
                {
                    mCountryCode = extras.getString("code");
                    mRegCode = mCountryCode;
                }
                if(mCountryCode == null) mCountryCode = Settings.getInstance(mContext).getLastSelectedCode();
                if (extras.getString("country_name") != null)
                {
                    mCountryName = extras.getString("country_name");
                }
                if (extras.getString("station_name") != null)
                {
                    mStationName = extras.getString("station_name");
                }
                if (extras.getString("station_url") != null)
                {
                    mStationUrl = extras.getString("station_url");
                }
                if (extras.getString("station_br") != null)
                {
                    mStationBr = extras.getString("station_br");
                }

                if(extras.containsKey("station_logo"))
                    {
                        mStationLogoUrl = extras.getString("station_logo");
                    }
                if(extras.containsKey("single_country"))
                    {
                        mSingleCountry = extras.getBoolean("single_country");
                    }
                if(extras.getString("on_chat_message") != null)
                {
                    mOnChatMessage = extras.getString("on_chat_message");
                }


                // The extra is read as a String; the catch branch reads the same key as a boolean
                // and stores it as text.
                if(extras.containsKey("onFeedNotification"))
                    {
                        try{
                            mOnFeedNotification = extras.getString("onFeedNotification");
                        }catch(ClassCastException e){
                            mOnFeedNotification = extras.getBoolean("onFeedNotification") + "";
                        }
                    }
                // The same key, read as a boolean, arms mGotoNews. handleGotoNews consumes it
                // after createFragments posts message 519.
                try{
                    if(extras.containsKey("onFeedNotification"))
                    {
                        mGotoNews = extras.getBoolean("onFeedNotification");
                    }
                }catch(Exception e){
                }

                if(extras.getString("FeedNotificationCode") != null)
                {
                    mFeedNotifCode = extras.getString("FeedNotificationCode");
                }
                if(extras.getString("FeedNotificationCategory") != null)
                {
                    mFeedNotifCategory = extras.getString("FeedNotificationCategory");
                }

                if(extras.containsKey("FeedBundle")){
                    mNotificationBunble = extras.getBundle("FeedBundle");
                }
                if(extras.containsKey("onAlarm")){
                    onAlarm = extras.getBoolean("onAlarm");
                }
            }
        }
        // Final fallback to the last selected country, applied after both branches. mCode mirrors
        // the result and is what most lookups use.
        if(mCountryCode == null) mCountryCode = mSettings.getLastSelectedCode();
        mCode = mCountryCode;
        if(mCountryName == null) mCountryName = mSettings.getLastSelectedCountryName();

        // Renames channel AL1 by putting the country name in place of '#' in the title template.
        // For example, a template "# radios" with country "Ghana" becomes "Ghana radios".
        if(mCountryName != null && !mCountryName.equals("")){
            Config.putAltChannelName("AL1",
                    getString(R.string.title_cat_country_radios).replace("#", mCountryName));

        }

        // A non-empty main-button title from AppUtils overrides the country-based AL1 title set
        // just above.
        String tileMain = AppUtils.getMainButton(this);
        if(tileMain != null && !tileMain.equals("")){
            Config.putAltChannelName("AL1",tileMain);
        }

        // Gives the player this activity's msgHandler, then, when a player notification exists,
        // that notification's handler.
        if (getPlayer() != null) {
            getPlayer().setHandler(msgHandler);
            if (PlayerNotification.getInstance() != null)getPlayer().setHandler(PlayerNotification.getInstance().getHandler());
        }

        // Controls are wired before the drawers and bottom bar. The play bar starts hidden until
        // message 110 calls showPlayBar. msgFeedHandler is registered so feed services can reach
        // it.
        initPlayerControls();
        initTracker();
        initDrawer();
        initButtomNav();
        hidePlayBar();
        Settings.setMainHandler(msgFeedHandler);

        // Runs off the UI thread because it reads the app directory and the category list from
        // Settings. With no active categories it only queues a feed update (310). Otherwise it
        // starts the load chain (304), ads (307) and the comment counter (313). All results come
        // back through msgHandler on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Config.APP_DIR = new File(getApplicationContext().getFilesDir() + "/").toString();
                ArrayList<String> active_cat = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);

                if(active_cat == null || active_cat.isEmpty()){
                    sendPrivateMessage(310);
                }else{
                    sendPrivateMessage(304);//doDbUpdate
                    sendPrivateMessage(307);//loadAds
                    sendPrivateMessage(313);//updateCommentCounter
                }
            }
        }).start();

        showPlayControls();
    }

    /**
     * Sends one analytics hit on a background thread, with the screen name "Controller/" plus the
     * country code, e.g. "Controller/SN", and the activity name and code as parameters.
     */
    private void initTracker(){
        new Thread(new Runnable() {
            public void run() {
                Tracker mTracker = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                mTracker.setScreenName("Controller/" + mCountryCode);
                HashMap<String, String> hitParameters = new HashMap<String, String>();
                hitParameters.put("ACTIVITY", FragmentsController.class.getSimpleName());
                hitParameters.put("CODE", mCountryCode);
                mTracker.send(hitParameters);
            }
        }).start();
    }

    /**
     * Spinner shown while a stream buffers. Message 109 shows it, and most other player messages
     * hide it.
     */
    ProgressBar loadingRadio;

    @Override
    public void updatePlayButton(final int res){

        buttonPlay = mainView.findViewById(R.id.btPlay);

        if(buttonPlay != null){
            buttonPlay.post(new Runnable() {
                @Override
                public void run() {
                    if(buttonPlay instanceof FancyButton)
                    ((FancyButton)buttonPlay).setIconResource(res);
                    if(buttonPlay instanceof ImageView)
                        ((ImageView)buttonPlay).setImageResource(res);
                }
            });
        }
    }

    /**
     * Shows the loading box first; createFragments hides it once the fragment lists exist. The
     * remaining calls start the background services this screen depends on.
     */
    public void initServices() {

        showLoadingBox();
        bindToPlaybackService();
        startPurgeService();
        startFeedUpdateService();
        startFeedTaggingService();
        startPlayNotificationService();
        startUploadService();
        startDeepLinkManager();
        startUploadService();
        startUpdateService();
    }

    /**
     * Queues a feed update for the current code when no news channels are cached. With a cache, it
     * queues only from the second run onward and only when Settings says an update is due. For
     * example, on run 1 with cached channels nothing is queued. Every queue call is skipped when
     * the update service is not running.
     */
    private void checkMediaUpdate(){

        ArrayList<HashMap<String, Object>> list = mSettings.getFeedChannels(mCode, "news");

        if(list == null || list.isEmpty()){
            if(FeedUpdateService.getInstance() != null)
            FeedUpdateService.getInstance().queueStationCode(mCode);
        }else{
            if (mSettings.getCurrentRun() > 1){
                if(mSettings.shouldUpdate()){
                    if(FeedUpdateService.getInstance() != null)
                    FeedUpdateService.getInstance().queueStationCode(mCode);
                }
            }
        }
    }

    /**
     * Opens the comments screen for the current code and the last topic saved for it, with a fade
     * transition.
     */
    private void loadCommentsActivity(){
        Intent intent = new Intent(this, CommentsActivity.class);
        Bundle b = new Bundle();
        b.putString("code", mCode);
        b.putString("topic", mSettings.getLastTopic(mCode));
        intent.putExtras(b);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Opens history with the local feed code and the localized "history" title as the category.
     */
    private void launchHistory(){
        Bundle bundle = new Bundle();
        bundle.putString("feed_code", Config.LOCAL_CODE);
        bundle.putString("feed_category", getString(R.string.history));

        Intent intent = new Intent();
        intent.setClass(this, HistoryActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadAboutBox() {

        AboutDialog d = new AboutDialog(this);
        d.setTitle(getString(R.string.about_this_app));
        d.show();
    }

    private void share() {
        Utils.share(mContext,getString(R.string.share_with), getString(R.string.market_link));
    }

    /**
     * Ends at once when a player exists but is idle. When something is playing, or there is no
     * player, it asks first; the dialog cannot be cancelled by touching outside it.
     */
    private void ConfirmAlert() {

        if(getPlayer() != null && !getPlayer().isPlaying()){
            endApplication();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.close_app);

        builder.setMessage(R.string.exit_app).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        endApplication();

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void endApplication(){
        if(CountryActivity.getInstance() != null)CountryActivity.getInstance().endApplication();
        super.endApplication();
    }

    /**
     * Inflates both drawer headers and caches their child views before anything fills them. It
     * fills the header either with full profile data or with nickname and avatar only, depending
     * on the account permission. The right drawer starts locked closed; only loadNewsFragment
     * unlocks it.
     */
    private void initDrawer() {

        //inflate and set drawer header
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mHeaderView = mInflater.inflate(R.layout.drawer_header,
                null, false);

        mHeaderViewRight = mInflater.inflate(R.layout.trends_drawer_header,
                null, false);

        mAvatarImageView = (ImageView)mHeaderView.findViewById(R.id.avatar);
        mTopicTagGroup = (TagGroup)mHeaderView.findViewById(R.id.header_tag_group);

        mHeaderBG = (ImageView) mHeaderView.findViewById(R.id.headerBG);
        mProfileName = (TextView) mHeaderView.findViewById(R.id.nickname);

        mTrendCountry = (TextView) mHeaderViewRight.findViewById(R.id.trendsCountry);

        if(isAccountPermissionGranted()){
            populateDrawerHeader(mHeaderView);
        }else{
            populateDrawerHeaderNickname();
            initAvatarImage(mHeaderView);

        }

            try{
                // The count check adds the header only once. An IllegalStateException, thrown when
                // the list refuses the header, is recorded in mDrawerHeaderAdded.
                if (mDrawerList.getHeaderViewsCount() == 0) {
                    mDrawerList.addHeaderView(mHeaderView);
                }
            } catch (IllegalStateException e) {
                mDrawerHeaderAdded = false;
            }
            try {
                mDrawerListRight.addHeaderView(mHeaderViewRight);
            }catch (Exception e){
            }

        lockTrendsDrawer();
        addDrawerItems();
        updateTrendView();
        setupDrawer();
    }

    /**
     * Locking only the view with ID navListRight keeps the left drawer usable.
     */
    private void lockTrendsDrawer(){
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                findViewById(R.id.navListRight));
    }
    private void unlockTrendsDrawer(){
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                findViewById(R.id.navListRight));
    }

    /**
     * Linear search over the bottom bar's items. For example, with items home, news and favorites,
     * looking up the favorites ID returns 2. It returns -1 when the ID is absent or the bar was
     * never found.
     */
    private int getBottomNavigationPosition(int id){

        if(mBottomNavigation == null) return -1;
        int itemCount = mBottomNavigation.getMenuItemCount();
        for (int i = 0; i < itemCount; i++){
            int currentID = mBottomNavigation.getMenuItemId(i);
            if(currentID == id){
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts of zero or less are ignored. Otherwise the count is stored in Settings, and the badge
     * refresh is queued as message 312.
     */
    public void addAndUpdateUnviewBadge(int count){
        if(count <= 0) return;
        Settings.getInstance(mContext).updateUnviewCount(count);
        updateUnviewBadge();
    }

    public void updateUnviewBadge(){
        sendPrivateMessage(312);
    }

    public void resetUnviewBadge(){
    }

    private void updateNewsBadge(){

        if( mBottomNavigation == null) {
        }

    }
    /**
     * Above API 16 it uses the sephiroth BottomNavigation, and only selections the library reports
     * as coming from the user load a fragment through handleButtomItemSelected. Otherwise it uses
     * the Material BottomNavigationView with shift mode turned off; that listener returns false.
     */
    private void initButtomNav() {

        if (Build.VERSION.SDK_INT > 16) {
            mBottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
            if (mBottomNavigation != null) {
                mBottomNavigation.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
                    @Override
                    public void onMenuItemSelect(int itemId, int position, boolean fromUser) {
                        if (fromUser) handleButtomItemSelected(itemId);
                    }

                    @Override
                    public void onMenuItemReselect(int itemId, int position, boolean fromUser) {
                    }
                });

            }

        } else {
            mBottomNavigationView = (BottomNavigationView) findViewById(R.id.BottomNavigation);
            if (mBottomNavigationView != null) {
                BottomNavigationViewHelper.disableShiftMode(mBottomNavigationView);
                mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        return false;
                    }


                });
            }
        }

        updateNewsBadge();

    }

    /**
     * The avatar opens the user's profile when account access is recorded in Settings, and
     * otherwise starts the permission/auth flow. The placeholder is set first, so it stays if
     * loading the saved URL fails. A missing class during loading is caught.
     */
    private void initAvatarImage(View v) {

        if( mAvatarImageView == null ) return;

        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mSettings.hasAccountAccess()){
                    loadMyUserProfile();
                }else{
                    checkAndRequestAccountPermission();
                }

            }
        });

        if( mAvatarImageView != null ) {
            mAvatarImageView.setImageResource(R.mipmap.avatar);

            String url = mSettings.getMyAvatarUrl();

                try{
                    loadImage(mAvatarImageView, url, R.mipmap.avatar, mHeaderBG);
                }catch (NoClassDefFoundError e){
                }
        }
    }

    @Override
    public void onGetToken(boolean ok) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isAccountPermissionGranted()){
                    populateDrawerHeader(mHeaderView);
                }else{
                    populateDrawerHeaderNickname();
                    initAvatarImage(mHeaderView);
                }
            }
        });

    }

    @Override
    public void onProfileUpdate(boolean ok) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAccountPermissionGranted()){
                    populateDrawerHeader(mHeaderView);
                }else{
                    populateDrawerHeaderNickname();
                    initAvatarImage(mHeaderView);
                }
            }
        });
    }

    /**
     * Shows the stored nickname, or the default nickname string when it is empty, and rebinds the
     * avatar. A null nickname leaves the name text unchanged.
     */
    private void populateDrawerHeaderAfterGrant(View v){

        if(mProfileName != null && mSettings.getUserNickname() != null){
            mProfileName.setText(!mSettings.getUserNickname().equals("") ?
                    mSettings.getUserNickname() : getString(R.string.nickname));
        }

        initAvatarImage(v);

    }

    @Override
    protected void onUserEmailAddressSelected(String email){
        mSettings.setUserEmail(email);
        getRegToken();
    }

    /**
     * Below Android O the address comes from Settings' account list. One account is taken
     * directly, several open a single-choice dialog, and none does nothing. On O and later the
     * system account picker is used.
     */
    private void setUserEmail(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            final List<String> accounts = mSettings.getUsetAccounts(mContext);

            if(accounts.size() == 1){
                mSettings.setUserEmail(accounts.get(0));
            }else if(accounts.size() > 1){
                new MaterialDialog.Builder(this).title(R.string.choose_email)
                        .items(accounts)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                mSettings.setUserEmail(accounts.get(which));
                                return true;
                            }
                        })
                        .positiveText(R.string.choose)
                        .show();

            }
        }else{
            pickUserAccount();
        }

    }

    /**
     * Launches the account chooser restricted to the two listed account types. The choice comes
     * back through startActivityForResult with RC_ACCOUNT_PICKER.
     */
    public void pickUserAccount() {
        String[] accountTypes = new String[]{"com.google","com.google.android.legacyimap"};
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        AccountManager accountManager=AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccounts();
        ArrayList<String> possibleEmails = new ArrayList<String>();
        for (Account accoun : accounts) {
            if (emailPattern.matcher(accoun.name).matches()) {
                String possibleEmail=accoun.name;
                possibleEmails.add( possibleEmail);
            }
        }
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,false, null, null, null, null);
        startActivityForResult(intent, RC_ACCOUNT_PICKER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 133:
                //resume tasks needing this permission
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mSettings.setAccountAccess(true);
                        setUserEmail();
                        //check and get token
                        getRegToken();
                    } else {
                        mSettings.setAccountAccess(false);
                    }
                }
                checkAndRequestStoragePermission();
                break;
            case 135:
                isReadStoragePermissionGranted();
                break;
        }
    }

    private void checkAndRequestStoragePermission(){
        isWriteStoragePermissionGranted();
    }

    /**
     * Returns at once; when the permission is missing it requests it with code 134 and reports
     * false. The answer arrives later in onRequestPermissionsResult.
     */
    public boolean isReadStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(LOG_TAG,"Read Permission is granted");
                return true;
            } else {

                Log.v(LOG_TAG,"Read Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 134);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(LOG_TAG,"Read Permission is granted");
            return true;
        }
    }

    /**
     * When write is already granted, it goes on to check read, so one call can end in the read
     * request. A missing write permission is requested with code 135, whose result leads to the
     * read check.
     */
    public  boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(LOG_TAG,"Write Permission is granted");

                isReadStoragePermissionGranted();
                return true;
            } else {

                Log.v(LOG_TAG,"Write Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 135);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(LOG_TAG,"Write Permission is granted");
            return true;
        }
    }

    /**
     * Runtime permissions exist only from API 23, so older devices count as granted.
     */
    private boolean isAccountPermissionGranted(){
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.checkSelfPermission(
                    this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

        }
        return true;
    }

    /**
     * Below API 23 social auth always opens. From 23 it opens only when account access has not
     * been recorded. Otherwise the account permission is requested (133) when missing, and else
     * the storage permissions are checked.
     */
    private void checkAndRequestAccountPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (!mSettings.hasAccountAccess()) {
                openSocialAuth();
            }else if (!isAccountPermissionGranted()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 133);
            }else{

                checkAndRequestStoragePermission();
            }
        }else{
            openSocialAuth();
        }
    }

    /**
     * Shows the nickname as the single tag in the header, falling back to the default nickname
     * string when it is empty. A null nickname leaves the tags and click listener untouched. A tag
     * click opens the profile when the permission is granted, and otherwise asks for it.
     */
    private void populateDrawerHeaderNickname(){

        if(mSettings.getUserNickname() != null){
            String[] nick = new String[]{!mSettings.getUserNickname().equals("") ?
                    mSettings.getUserNickname() : getString(R.string.nickname)};
            mTopicTagGroup.setTags(nick);

            mTopicTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    if(isAccountPermissionGranted()){
                        loadMyUserProfile();
                    }else{
                        checkAndRequestAccountPermission();
                    }
                }

            });
        }


    }

    /**
     * Runs the permission/auth check each time it is called, so refreshing the header can start
     * social auth or a permission request. It then fills the header.
     */
    private void populateDrawerHeader(View v){

        checkAndRequestAccountPermission();

        populateDrawerHeaderAfterGrant(v);

        updateUserDrawerViews(v);
    }

    private void updateUserDrawerViews(View v){
        populateDrawerHeaderNickname();
        initAvatarImage(v);
    }

    @Override
    public void updateTrendView() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            List<Trends> trends;
            List<HashMap<String, String>> mCountries = null;

            @Override
            protected Void doInBackground(Void... voids) {
                trends = getTrendList();
                // The shared feed manager is created here if needed, on the background thread.
                if (mFeedMan == null) mFeedMan = new FeedManager(getInstance());
                mCountries = mFeedMan.getCountries();

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                    String code = getTrendCode();
                    if( code == null || code.equals("") ) code = mCode;

                    if(mTrendCountry != null && code != null && !code.equals("")){
                        String country = code;

                        if(code.toLowerCase().equals("a00")){
                            country = getString(R.string.international);
                        }else{
                            if(mCountries !=null) {
                                for (HashMap<String, String> country_map : mCountries){
                                    if( country_map == null )continue;
                                    String country_code = country_map.get("code");
                                    if (country_code == null) continue;

                                    if(country_code.toLowerCase().equals(code.toLowerCase())){
                                        country = country_map.get("country");
                                        break;
                                    }

                                }
                            }
                        }

                        mTrendCountry.setText(country);
                    }

                    // A new adapter is built on every refresh, and the click listener below reads
                    // the trends list captured for this run.
                    mDrawerAdapterRight = new DrawerTrendsAdapter(FragmentsController.getInstance(), trends);

                    try {
                        mDrawerListRight.setAdapter(mDrawerAdapterRight);

                        mDrawerListRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                // Uses the adapter's item id as the index into trends. The click
                                // position counts the header row, so it would be off by one; the
                                // header row itself has id -1.
                                if (id < 0) return;
                                Trends trend = trends.get((int) id);
                                mSearch = trend.getTag();
                                sendSearchEvent(mSearch);
                                closeRightDrawer();
                            }
                        });

                    }catch (java.lang.Exception npe){
                        // An exception while binding the adapter ends the callback before the
                        // cached-trends fallback below.
                        return;
                    }
                    // With no fresh trends, the last trends JSON saved in Settings is replayed
                    // through handleTrends, if there is one.
                    if(trends == null || trends.isEmpty() ){
                        String lasTrendJson = mSettings.getLastTrendsJson();
                        String lastTrendCode = mSettings.getLastTrendsCodeJson();

                        if(lasTrendJson != null && !lasTrendJson.equals("")){
                            handleTrends(lasTrendJson, lastTrendCode);
                        }
                    }


            }
        };

        // On API 11 and later the pool executor lets this task run alongside other AsyncTasks
        // instead of waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            task.execute();
        }

    }

    private void addDrawerItems() {

        // Resolves a mipmap named after the lower-cased country code, e.g. code "NG" looks for
        // mipmap/ng. getIdentifier returns 0 when there is none. A drawer row whose icon matches
        // this ID switches country.
        String countryChannelIcon = mCode.toLowerCase();
        final int chanCountryRes = mContext
                .getResources()
                .getIdentifier(
                        mContext.getPackageName() + ":mipmap/"
                                + countryChannelIcon, null, null);


        List<Integer> drawerItems = AppUtils.getDrawerItems(this, mCode);
        mDrawerAdapter = new DrawerAdapter(this, AppUtils.getDrawerTitles(this), mCountryCode, drawerItems);
        mDrawerList.setAdapter(mDrawerAdapter);


        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Rows are identified by the icon resource in their ViewHolder, not by position. A
                // row without a holder tag, such as the header, is ignored.
                final DrawerAdapter.ViewHolder tag = (DrawerAdapter.ViewHolder) view.getTag();
                if (tag == null){

                    return;
                }

                if(tag.res == chanCountryRes){
                    changeCountry();
                    return;
                }

                final int res_id = tag.res;
                switch (res_id) {
                    case R.mipmap.ic_action_comment_red:
                        loadCommentsActivity();
                        break;
                    case R.mipmap.ic_action_share_dark:
                        share();
                        break;
                    case R.mipmap.ic_action_exit:
                        ConfirmAlert();
                        break;
                    case R.mipmap.ic_action_info:
                        loadAboutBox();
                        break;
                    case R.mipmap.ic_action_settings_dark:
                        showSettings();
                        break;
                    case R.mipmap.ic_action_star_10_pressed:
                        loadFavoritesFragments();
                        break;
                    case R.mipmap.ic_history:
                        launchHistory();
                        break;
                    case R.mipmap.ic_document:
                        openTerms();
                        break;
                    case R.mipmap.ic_lock:
                        openPrivacyDialog();
                        break;
                    case R.mipmap.ic_envelope:
                        // The invitation row does nothing when the show_invitation flag is off,
                        // but the drawer still closes.
                        if(!getResources().getBoolean(R.bool.show_invitation)) break;
                        sendInvitationActivity();
                        break;
                }

                // Reached after every handled or unknown icon, except the country row, whose path
                // finishes the activity instead.
                closeDrawer();
            }
        });

    }

    /**
     * Only when no launcher activity is alive does it reset the update time and selected country,
     * delete the saved country feeds and start the launcher, clearing the task above it. This
     * activity finishes in every case.
     */
    private void changeCountry(){
        if (StarterActivity.getLauncheActivity() == null) {
            Intent intent = new Intent();
            intent.setClass(this, StarterActivity.getLauncherClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mSettings.resetLastUpdate();
            mSettings.resetSelectedCountry();

            MyCountryFeedDao dao = new MyCountryFeedDao(this);

            try{
                dao.deleteAll();
            }catch(Exception e){
            }

            try{
                startActivity(intent);
            }catch(ActivityNotFoundException ex){
            }

        }
        this.finish();
    }

    /**
     * The toggle's own indicator is disabled. The home button is handled in onOptionsItemSelected,
     * which opens and closes the START drawer. Opening or closing rebuilds the options menu.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setHomeAsUpIndicator(R.mipmap.ic_drawer);
    }

    @Override
    public void openRightDrawer() {

        if(mDrawerLayoutRight != null) mDrawerLayoutRight.openDrawer(Gravity.END);
    }
    private void closeRightDrawer() {
        if(mDrawerLayoutRight != null) mDrawerLayoutRight.closeDrawer(Gravity.END);
    }
    /**
     * Closes both drawers, since they live in the same layout.
     */
    private void closeDrawer() {
            mDrawerLayoutRight.closeDrawers();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        updateButtomNav();
        closeTrendView();

    } //onBackPressed()

    /**
     * Uses the top back-stack entry's name as a fragment tag. This works because pushFragment uses
     * one string both as the tag and as the back-stack name. With an empty stack,
     * getBackStackEntryAt throws and the result is null. A null entry name also gives null.
     */
    private Fragment getCurrentFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = null;

        try{
            int backIndex = Math.max(0, fragmentManager.getBackStackEntryCount() - 1);
            String name = fragmentManager.getBackStackEntryAt(backIndex).getName();
            if (name != null) {
                fragment = fragmentManager.findFragmentByTag(name);
            }
        }catch (Exception e){
        }

        return fragment;
    }

    /**
     * Marks the bottom item that matches the type of the top fragment, on whichever bottom bar
     * exists, and records it in mLastMenuButtomClicked. A null fragment or a HomeFragment selects
     * home. Station, favorites, find and users fragments select their own items.
     */
    private void updateButtomNav(){

        Fragment fragment = getCurrentFragment();

        if(fragment == null || fragment instanceof HomeFragment){

            if(mBottomNavigation != null){
                int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_home);
                if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);
            }

            if( mBottomNavigationView != null){
                mBottomNavigationView.getMenu().findItem(R.id.action_buttom_home).setChecked(true);
            }

            mLastMenuButtomClicked = R.id.action_buttom_home;

        }

        if(fragment != null ){

            if (fragment instanceof FeedsFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_second);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//news
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_second).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_second;
            }

            if (fragment instanceof NewsTabFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_second);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//news
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_second).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_second;
            }

            else if (fragment instanceof StationFindFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_find_station);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//findStation
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_find_station).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_find_station;

            }

            else if (fragment instanceof StationFavoritesFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_favorite);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//favorites
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_favorite).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_favorite;

            }
            else if (fragment instanceof StationFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_home);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//home
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_home).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_home;

            }
            else if (fragment instanceof UsersFragment){

                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_users);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//users
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_users).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_users;

            }else{
                //home
                if(mBottomNavigation != null) {
                    int itemBottomIndex = getBottomNavigationPosition(R.id.action_buttom_home);
                    if(itemBottomIndex != -1) mBottomNavigation.setSelectedIndex(itemBottomIndex, true);//home
                }

                if( mBottomNavigationView != null){
                    mBottomNavigationView.getMenu().findItem(R.id.action_buttom_home).setChecked(true);
                }
                mLastMenuButtomClicked = R.id.action_buttom_home;
            }

        }

    }

    /**
     * The toggle is synced after the framework restores state, so the indicator matches the
     * drawer's restored open or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Records one channel as a map of its metadata plus its fragment, and appends it to
     * mFragmentList. The same map is passed to the fragment as the serializable "radio" argument.
     * The catCode picks the class: AL5 a home discovery fragment, AL8 to AL10 a station discovery
     * fragment, anything else a StationFragment.
     */
    private void createRadioFragment(String catCode, String title){

        HashMap<String, Object> radioMap = new HashMap<String, Object>();

        radioMap.put("Title", title);
        radioMap.put("code", mCountryCode);
        radioMap.put("catCode", catCode);
        radioMap.put("type", "ratio");
        radioMap.put("country_name", mCountryName);
        radioMap.put("category", "Radio");
        radioMap.put("station_name", mStationName);
        radioMap.put("station_url", mStationUrl);
        radioMap.put("station_br", mStationBr);
        radioMap.put("on_chat_message", mOnChatMessage);

        Bundle radioArgs = new Bundle();
        radioArgs.putString("Title", title);
        radioArgs.putString("code", mCountryCode);
        radioArgs.putString("catCode", catCode);
        radioArgs.putString("category", "Radio");
        radioArgs.putString("country_name", mCountryName);
        radioArgs.putString("station_name", mStationName);
        radioArgs.putString("station_url", mStationUrl);
        radioArgs.putString("station_br", mStationBr);

        radioArgs.putSerializable("radio", radioMap);

        if(catCode.equals("AL5")){
            radioMap.put("Fragment",DiscoverHomeFragment.newInstance("Radio", radioArgs));
        }else if(catCode.equals("AL8")) {
            radioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", radioArgs));
        }else if(catCode.equals("AL9")) {
            radioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", radioArgs));
        }else if(catCode.equals("AL10")) {
            radioMap.put("Fragment", DiscoverStationFragment.newInstance("Radio", radioArgs));
        }else{
            radioMap.put("Fragment", StationFragment.newInstance("Radio", radioArgs));
        }


        mFragmentList.add(radioMap);

    }

    /**
     * Same layout as createRadioFragment, with catCode fixed to AL7, category TV and a
     * TVStationFragment.
     */
    private void createTVFragment(){
        HashMap<String, Object> radioMap = new HashMap<String, Object>();

        radioMap.put("Title", getString(R.string.tvs));
        radioMap.put("code", mCountryCode);
        radioMap.put("catCode", "AL7");
        radioMap.put("type", "ratio");
        radioMap.put("country_name", mCountryName);
        radioMap.put("category", "TV");
        radioMap.put("station_name", mStationName);
        radioMap.put("station_url", mStationUrl);
        radioMap.put("station_br", mStationBr);
        radioMap.put("on_chat_message", mOnChatMessage);

        Bundle radioArgs = new Bundle();
        radioArgs.putString("Title", getString(R.string.tvs));
        radioArgs.putString("code", mCountryCode);
        radioArgs.putString("catCode", "AL7");
        radioArgs.putString("category", "TV");
        radioArgs.putString("country_name", mCountryName);
        radioArgs.putString("station_name", mStationName);
        radioArgs.putString("station_url", mStationUrl);
        radioArgs.putString("station_br", mStationBr);

        radioArgs.putSerializable("radio", radioMap);

        radioMap.put("Fragment", TVStationFragment.newInstance(getString(R.string.tvs), radioArgs));

        mFragmentList.add(radioMap);
    }

    /**
     * Adds one feed fragment per active category, in list order. Only the category that equals the
     * notification category after lower-casing receives the notification bundle. For example,
     * notification category "sport" with categories ["Politics","Sport"] gives the bundle to the
     * second one. A null list adds none.
     */
    private void createFeedFragments() {
        category_list = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);

        if (category_list == null)  return;
        int child = 1;
        for (String category : category_list) {

            Bundle FeedBundle = null;
            if(mFeedNotifCategory != null && mFeedNotifCategory.equals(category.toLowerCase())) {
                default_position = child;
                FeedBundle = mNotificationBunble;
            }
            addFeedFragment(category, FeedBundle, null);

            child++;
        }
    }

    /**
     * Asks the news tab, if created, to rebuild its pager after feed maps were added.
     */
    private void updateNewsFragment(){
        if(mNews != null){
            ((NewsTabFragment)mNews).updatePager();
        }
    }

    /**
     * Builds a feed fragment for one category and returns its map. mFeedFragments must already
     * exist, which createFragments ensures. The very first feed is also added to mFragmentList.
     */
    public  HashMap<String, Object> addFeedFragment(String category, Bundle newsBundle, Integer position){
        HashMap<String, Object> fragMap = new HashMap<String, Object>();

        // The map keeps both display forms of the category: capitalized for "category" and lower
        // case for "feed_category".
        fragMap.put("Title", getString(R.string.newspapers));
        fragMap.put("code", mCountryCode);
        fragMap.put("country_name", mCountryName);
        fragMap.put("category", Utils.capitalizeFirstLetter(category));
        fragMap.put("feed_category", category.toLowerCase());
        fragMap.put("station_name", "");
        fragMap.put("station_url", "");
        fragMap.put("station_br", "");
        fragMap.put("type", "feed");
        if(newsBundle != null) fragMap.put("FeedBundle", newsBundle);


        Bundle feedArgs = new Bundle();
        feedArgs.putInt("feed_number", 1);
        feedArgs.putString("feed_code", mCountryCode);
        feedArgs.putString("feed_category", category.toLowerCase());
        feedArgs.putString("feed_name", getString(R.string.newspapers));
        feedArgs.putInt("layout_view", R.layout.fragment_feed_lib);
        feedArgs.putString("int_id", getString(R.string.int_unit_id));
        feedArgs.putBundle("FeedBundle", newsBundle);
        fragMap.put("FeedArgs", feedArgs);

        fragMap.put("Fragment", Fragment.instantiate(this,
                FeedsFragment.class.getName(), feedArgs));
        // The lower-case key is what getFragmentHandler tries first, so category names that differ
        // only in case share one entry.
        channelsMap.put(category.toLowerCase(), (FeedsFragment) fragMap.get("Fragment"));

        if(!getResources().getBoolean(R.bool.news_first)) {

            default_position = 0;
            // Only the first feed map is also listed in mFragmentList, where
            // forwardMessageToFragment and getCategoryFragment see it.
            if(mFeedFragments.isEmpty()){
                mFragmentList.add(fragMap);
            }

            // Inserts at the given index only when it is inside the list. An index equal to the
            // size or larger, or a null index, appends. For example, with three feeds, index 1
            // inserts second and index 3 appends.
            if(position != null && position < mFeedFragments.size()){
                mFeedFragments.add(position, fragMap);
            }else{
                mFeedFragments.add(fragMap);
            }
        }else{

            default_position = 0;
            if(mFeedFragments.isEmpty()){
                mFragmentList.add(fragMap);
            }

            if(position != null && position < mFeedFragments.size()){
                mFeedFragments.add(position, fragMap);
            }else{
                mFeedFragments.add(fragMap);
            }

        }

      return fragMap;
    }

    /**
     * Popping by the first entry's ID with the inclusive flag empties the whole back stack in one
     * call.
     */
    private void clearBackStack(){
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Only the news screen unlocks the trends drawer. The tab fragment is created once, and its
     * current category is used as the back-stack tag. Any exception, including from the cast, is
     * only logged.
     */
    private void loadNewsFragment() {
        setTitle(R.string.botton_menu_news);
        showTitle();
        unlockTrendsDrawer();
        moveRightDrawer();
        try {
            if (mNews == null) {
                mNews = Fragment.instantiate(this, NewsTabFragment.class.getName(), null);
            }

            if (mNews != null && !mButtomFragments.contains(mNews)) {
                mButtomFragments.add(mNews);
            }
            pushFragment(mNews, ((NewsTabFragment)mNews).getCategory());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The drawer icon is set again because the toolbar's navigation icon can change between
     * screens.
     */
    private void loadFindStation() {
        setTitle(R.string.title_find_station);
        showTitle();
        lockTrendsDrawer();

        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try {

            if(mStationFindFragment == null) {
                mStationFindFragment = new StationFindFragment();
                mButtomFragments.add(mStationFindFragment);
            }
            pushFragment(mStationFindFragment, "FindFragment");
        } catch (Exception e) {

        }
    }

    /**
     * Pushed with the tag "loadUsersFragments", which is also its back-stack name, so
     * getCurrentFragment can find it.
     */
    private void loadUsersFragments() {
        setTitle(R.string.botton_menu_users);
        showTitle();
        lockTrendsDrawer();

        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try {
            if(mUsersFragment == null) {
                mUsersFragment = new UsersFragment();
                mButtomFragments.add(mUsersFragment);
            }
            pushFragment(mUsersFragment, "loadUsersFragments");
        } catch (Exception e) {
        }
    }

    /**
     * Written by createFeedFragments and addFeedFragment.
     */
    int default_position = 0;

    /**
     * Clears the whole back stack, then pushes the existing home fragment with a back-stack entry.
     * When loadHomeFragment has not run yet, only the stack is cleared.
     */
    private void reloadHomeFragment() {
        setTitle(R.string.botton_menu_home);
        showTitle();
        lockTrendsDrawer();

        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try {
            clearBackStack();
        }catch (Exception e){e.printStackTrace();}
        try{
            if(mHomeFragment != null)pushFragment(mHomeFragment, "HomeFragment");
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * On first use the home fragment is added without a back-stack entry, so back cannot remove
     * it. Later calls do nothing while it is attached; otherwise it is put back with replace and
     * an unnamed back-stack entry. mCurrentMainFragment is updated in both cases.
     */
    private void loadHomeFragment() {
        setTitle(R.string.botton_menu_home);
        lockTrendsDrawer();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        toolbar.setNavigationIcon(R.mipmap.ic_drawer);

        try{
            if(mHomeFragment == null) {
                Bundle sendBundle = new Bundle();
                sendBundle.putString("code", mCountryCode);
                mHomeFragment = (HomeFragment) HomeFragment.newInstance("", sendBundle);
                try{
                    fragmentTransaction.add(R.id.home_container, mHomeFragment, "HomeFragment").commit();
                }catch (Exception e){}
                mButtomFragments.add(mHomeFragment);
            }else{
                if (mHomeFragment.isAdded()){
                    return;
                }
                try{
                    fragmentTransaction.replace(R.id.home_container, mHomeFragment, "HomeFragment");
                    fragmentTransaction.addToBackStack(null);
                }catch (Exception e){}
                fragmentTransaction.commit();
            }
            mCurrentMainFragment = mHomeFragment;
        }catch (Exception e){
        }
    }

    private void loadFavoritesFragments() {
        setTitle(R.string.botton_menu_favorite);
        showTitle();
        lockTrendsDrawer();

        try {
            if(mRadioFavoriteFragment == null) {
                Bundle radioArgs = new Bundle();
                radioArgs.putString("Title", getString(R.string.favorite));
                radioArgs.putString("code", "FAV");
                radioArgs.putString("catCode", "FAV");
                radioArgs.putString("category", "Radio");

                mRadioFavoriteFragment = StationFavoritesFragment.newInstance("Radio", radioArgs);
                mButtomFragments.add(mRadioFavoriteFragment);
            }
            pushFragment(mRadioFavoriteFragment, "StationFavorites");
        } catch (Exception e) {

        }
    }


    /**
     * Builds every fragment map once. It first requests the registration token, then creates fresh
     * synchronized lists. Channel titles come from CHANNELS with CHANNELS_ALT overrides; AL7
     * becomes a TV fragment only when the show_tv flag is set. The extra and discover channels
     * follow, then the feeds. Only then is the loading box hidden and home shown. A pending alarm
     * station starts, and message 519 handles a pending jump to news.
     */
    private void createFragments() {

        getRegToken();

        mTVs = this.stationDao.getTVByCountry(mCountryCode);
        mFragmentList = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
        mFeedFragments = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

        Iterator<String> iterator = Config.CHANNELS.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            String title = getString(Config.CHANNELS.get(key));

            if (Config.CHANNELS_ALT.containsKey(key)){
                title = Config.CHANNELS_ALT.get(key);
            }

            if (key.equals("AL7")){
                boolean show_mobile_tv = getResources().getBoolean(R.bool.show_tv);
                if(show_mobile_tv)createTVFragment();
            }else{
                createRadioFragment(key, title);
            }
        }

        for (String key: Config.CHANNELS_ADD.keySet()) {
            createRadioFragment(key, getString(Config.CHANNELS_ADD.get(key)));
        }
        for (String key: Config.CHANNELS_DISCOVER.keySet()) {
            createRadioFragment(key, getString(Config.CHANNELS_DISCOVER.get(key)));
        }

        createFeedFragments();

        hideLoadingBox();
        loadHomeFragment();

        //start playing alarm station
        handleAlarmStation();
        sendPrivateMessage(519);
    }


    /**
     * handle notification by opening news fragment
     */
    public boolean mGotoNews = false;
    /**
     * One-shot: the flag is cleared before loading, so a second 519 does nothing. The Material
     * bottom bar is checked by hand here; the other bar is updated through pushFragment.
     */
    private void handleGotoNews(){

        if(!mGotoNews)return;
        mGotoNews = false;
        loadNewsFragment();
        if(mBottomNavigationView != null){
            mBottomNavigationView.getMenu().findItem(R.id.action_buttom_second).setChecked(true);
        }

    }

    /**
     * One-shot start of the station passed with an alarm intent. It is skipped when there is no
     * player or something is already playing, so a playing stream is never replaced.
     */
    private void handleAlarmStation(){
        if(!onAlarm) return;
        onAlarm = false;
        if(getPlayer() == null)return;
        if(getPlayer().isPlaying())return;
        setStationLogo(mStationLogoUrl);
        getPlayer().setCurrentStationName(mStationName);
        getPlayer().setCurrentStationLogo(mStationLogoUrl);
        getPlayer().sendPlaySignal(mStationUrl);
    }

    /**
     * Opens the notified article, if a notification bundle was passed. It copies the bundle onto
     * the intent, then reads the "feed_entry" map, returning if that value is not a Map. Its
     * fields become individual extras, and DieOnDestroy is set on the viewer. Reached through
     * message 511, queued by 305.
     */
    private void loadNotificationFeed() {

        if(mNotificationBunble == null || mNotificationBunble.isEmpty())return;

        Intent intent = new Intent(this, FeedViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtras(mNotificationBunble);

        Map item;
        try{
            item = (Map) mNotificationBunble.get("feed_entry");
        }catch(Exception e){
            return;
        }


        String title = (String) item.get("title");
        String category = mNotificationBunble.getString("category");
        String maintitle = (String) item.get("maintitle");
        String code = mNotificationBunble.getString("code");
        String pubdate = (String) item.get("pubdate");
        String link = (String) item.get("link");
        String logo = (String) item.get("logo");
        String image = (String) item.get("image");
        String type = (String) item.get("type");

        String favicon = (String) item.get("favicon");
        String description = (String) item.get("description");
        String subtitle = (String) item.get("subtitle");
        String encoding = (String) item.get("encoding");


        intent.putExtra("title", title);
        intent.putExtra("category", category);

        intent.putExtra("maintitle", maintitle);
        intent.putExtra("code", code);
        intent.putExtra("pubdate", pubdate);
        intent.putExtra("link", link);
        intent.putExtra("logo", logo);
        intent.putExtra("image", image);
        intent.putExtra("type", type);
        intent.putExtra("favicon", favicon);
        intent.putExtra("description", description);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("encoding", encoding);

        intent.putExtra("DieOnDestroy", true);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                if (mDrawerLayout != null) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
                return true;
            case R.id.action_invitation:
                sendInvitationActivity();
                return true;
            case R.id.action_privacy:
                openPrivacy();
                break;
            case R.id.action_share:
                return true;
            case R.id.action_terms:
                openTerms();
                break;
            case R.id.action_buttom_favorite:
                loadFavoritesFragments();
                break;
            case R.id.action_buttom_find_station:
                loadFindStation();
                break;
            case R.id.action_buttom_home:
                reloadHomeFragment();
                break;
            case R.id.action_buttom_second:
                loadNewsFragment();
                break;
            case R.id.action_buttom_users:
                loadUsersFragments();
                break;
        }
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Same ID-to-screen mapping as the options menu, for the bottom bar. It always returns false.
     */
    public boolean handleButtomItemSelected(int itemId) {
        switch (itemId) {
            case R.id.action_buttom_favorite:
                loadFavoritesFragments();
                break;
            case R.id.action_buttom_find_station:
                loadFindStation();
                break;
            case R.id.action_buttom_home:
                reloadHomeFragment();
                break;
            case R.id.action_buttom_second:
                loadNewsFragment();
                break;
            case R.id.action_buttom_users:
                loadUsersFragments();
                break;
        }
        return false;
    }

    /**
     * Replaces the content of home_container and adds a back-stack entry named with the same tag,
     * which getCurrentFragment depends on. executePendingTransactions runs the commit at once, so
     * updateButtomNav sees the new top entry. A null tag falls back to the fragment's toString as
     * the view tag, but the back-stack name stays null. Returns the commit ID, or -1 for a null
     * fragment.
     */
    protected int pushFragment(Fragment fragment, String tag) {
        int commitId = -1;
        if (fragment == null) return -1;

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                if (tag != null) {
                    transaction.replace(R.id.home_container, fragment, tag);
                } else {
                    transaction.replace(R.id.home_container, fragment, "" + fragment);
                }
                transaction.addToBackStack(tag);
                commitId = transaction.commit();
                fragmentManager.executePendingTransactions();
                fragmentManager.getBackStackEntryCount();
            }
            mCurrentMainFragment = fragment;
            updateButtomNav();
        }
        return commitId;
    }

    /**
     * Returns the first fragment whose map has the given catCode. Feed maps have no catCode key
     * and are skipped. Null when the code is null, the lists are not built yet or nothing matches.
     */
    Fragment getCategoryFragment(String catCode) {
        if (catCode == null) return null;
        if (mFragmentList == null || mFragmentList.isEmpty()) return null;
        for (HashMap<String, Object> radioMap : mFragmentList) {
            if (!radioMap.containsKey("catCode")) continue;
            String code = (String) radioMap.get("catCode");
            if (code != null && code.equals(catCode)) {
                return (Fragment) radioMap.get("Fragment");
            }
        }
        return null;
    }

    private void loadCategoryFragment(Fragment fragment, String tag) {
        if (fragment == null) return;
        pushFragment(fragment, tag);
    }

    @Override
    public void onCategoryClick(Categorie categorie) {
        if (categorie == null) return;
        Fragment fragment = getCategoryFragment(categorie.getCode());
        if (fragment != null) {
            setTitle(categorie.getName());
            loadCategoryFragment(fragment, categorie.getCode());
        }
    }

    private void getRegToken() {
        getToken(mRegCode);
    }

    /**
     * Queues the current country for a feed update when the update service exists; reached through
     * message 310.
     */
    private void doDbUpdateBeforeLoad() {
        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().queueStationCode(mCountryCode);
        }
    }

    /**
     * Goes through the handler instead of calling on directly, so fragment creation in case 305
     * runs as its own queued step.
     */
    private void doDbUpdate() {
        sendPrivateMessage(305);
    }

    /**
     * Copies the player's current title and logo into the bar. Both setters ignore null or empty
     * values, so missing data keeps the previous display.
     */
    private void updatePlayerActionBar() {
        if (getPlayer() != null) {
            setStationTitle(getPlayer().getCurrentTitle());
            setStationLogo(getPlayer().getCurrentStationLogo());
        }
    }

    @Override
    public void openTrendView() {
        if (getTrendList().isEmpty()) return;
        setToolbarSearchViewList(getTrendList());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrendView();
            }
        });
    }

    @Override
    protected void initPlayerControls() {
        buttonPlay = mainView.findViewById(R.id.btPlay);
        buttonPlay.setOnClickListener(new OnDebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                sendPrivateMessage(90);
            }
        });
        if (getPlayer() == null) return;
        if (getPlayer().isPlaying()) {
            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
        }
        setStationTitle(getPlayer().getCurrentTitle());
        setStationLogo(getPlayer().getCurrentStationLogo());
        if (getPlayer().isPlaying()) {
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 100);
            Message msg = msgHandler.obtainMessage();
            msg.setData(b);
            msgHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * With no player bound, a tap rebinds the service instead of toggling; the next tap can then
     * play.
     */
    private synchronized void toggleStation() {
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                Stop();
            } else {
                Play();
            }
        } else {
            bindToPlaybackService();
        }
    }

    public String getPlayingUrl() {
        if (getPlayer() == null) return null;
        return getPlayer().getPlayedUrl();
    }

    private void openStation(Station station) {
        if (station == null) return;
        HashMap<String, String> media = station.toMap();
        String image = station.getImage();
        if (image != null && !image.contains("http://") && !image.contains("https://")) {
            image = "http://media.example/img/radio_icon/" + image;
        }
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setCurrentStationLogo(image);
        }
        Intent intent = new Intent(mContext, PlayerActivity.class);
        intent.putExtra("media", media);
        mContext.startActivity(intent);
    }

    /**
     * Replays the player's last URL, and requires a bound player (toggleStation checks this).
     * While buffering it sends nothing new; while playing it sends stop before play. With no last
     * URL it does nothing. Returns the current title, which may be null.
     */
    public String Play() {
        currentStationUrl = getPlayer().getPlayedUrl();
        currentStation = getPlayer().getCurrentTitle();
        if (currentStationUrl != null) {
            if (currentStation != null && !currentStation.equals("")) {
                setStationTitle(currentStation);
            }
            if (getPlayer().isBuffering()) {
                return currentStation;
            }
            if (getPlayer().isPlaying()) {
                getPlayer().sendStopSignal();
            }
            getPlayer().sendPlaySignal(currentStationUrl);
        }
        return currentStation;
    }

    /**
     * The UI is reset to the idle state before the stop signal, so the button changes even if no
     * player is bound.
     */
    public void Stop() {
        updatePlayButton(R.mipmap.ic_action_playback_play_white);
        if (loadingRadio != null) {
            loadingRadio.post(new Runnable() {
                @Override
                public void run() {
                    loadingRadio.setVisibility(View.INVISIBLE);
                }
            });
        }
        if (getPlayer() != null) {
            getPlayer().sendStopSignal();
        }
    }

    @Override
    public void setStationTitle(final String title) {
        if (title == null || title.equals("")) return;

        textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
        if (textViewTitle != null) {
            textViewTitle.post(new Runnable() {
                @Override
                public void run() {
                    textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable spannable = Utils.formatTitle(textViewTitle.getText());
                    if (spannable != null) {
                        textViewTitle.setText(spannable);
                    }
                }
            });
            textViewTitle.setOnClickListener(mOnPlayTitleClick);
        }
        if (PlayerNotification.getInstance() != null) {
            PlayerNotification.getInstance().setStationName(title);
        }
    }

    @Override
    public void setStationLogo(final String logo_url) {
        if (logo_url == null || logo_url.equals("")) return;

        if (PlayerNotification.getInstance() != null) {
            PlayerNotification.getInstance().setStationLogo(logo_url);
        }
        ivStationLogo = (ImageView) mainView.findViewById(R.id.radio_logo);
        if (ivStationLogo != null) {
            ivStationLogo.post(new Runnable() {
                @Override
                public void run() {
                    if (imageLoader.getDrawableFromUrl(logo_url) != null) {
                        ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
                    } else {
                        ivStationLogo.setTag(logo_url);
                        imageLoader.DisplayImage(logo_url, FragmentsController.this, ivStationLogo);
                    }
                }
            });
            ivStationLogo.setOnClickListener(mOnPlayTitleClick);
        }
    }

    /**
     * The message type is read from the "MSG_ID" int in the data bundle, not from msg.what; a
     * message without it reads as 0 and reaches the default branch. Extra data for fragments
     * travels under "PAYLOAD". Every call below runs on the thread this handler was created on.
     */
    Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle payload = msg.getData().getBundle("PAYLOAD");
            switch (msg_id) {
                // The play button's path: toggles play or stop through toggleStation.
                case 90:
                    toggleStation();
                    return;
                case 106: {
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                } break;
                // These three IDs share the idle-state reset: play icon, spinner and buffer view
                // hidden, VU meter stopped.
                case 102:
                case 103:
                case 200: {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if(imBuffer != null)imBuffer.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                } break;
                // Stream metadata arrived; the title becomes "station - track", e.g. "Radio X -
                // Song". The stream URL is used as the logo only when it ends in .jpg or .png.
                case 210: {
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if( getPlayer() != null ) {

                        String metaStreamTitle = getPlayer().getMetaStreamTitle();
                        String title = getPlayer().getCurrentTitle();
                        setStationTitle(title + " - " + metaStreamTitle);

                        String logo = getPlayer().getMetaStreamUrl();
                        if(logo.endsWith(".jpg") || logo.endsWith(".png")){
                            setStationLogo(logo);
                        }

                    }
                } break;
                case 307: {
                    loadAds();
                    loadAdsInt();
                } break;
                case 511:
                    loadNotificationFeed();
                    break;
                case 519:
                    handleGotoNews();
                    break;
                case 902:
                    updateUserDrawerViews(mHeaderView);
                    break;
                case 1000: {
                    Bundle bundle = msg.getData();
                    forwardGCM(bundle);
                } break;
                case 1600:
                    finish();
                    break;
                // Start of the load chain: 304 posts 305, which queues 511 and builds the
                // fragments only while mFragmentList is null or empty, so a repeated 305 does not
                // build them twice.
                case 304:
                    doDbUpdate();
                    break;
                case 305: {
                    sendPrivateMessage(511);
                    if(mFragmentList == null || mFragmentList.isEmpty()){
                        createFragments();
                        checkMediaUpdate();
                    }
                } break;
                // Playing state: the title includes the stream metadata when the player has some.
                // The VU meter starts, and it also starts the notification service.
                case 100: {
                    if( getPlayer() != null ) {

                        String stationMetaTitle = getPlayer().getMetaStreamTitle();
                        String title = getPlayer().getCurrentTitle();

                        if(stationMetaTitle != null){
                            setStationTitle(title + " - " + stationMetaTitle);
                        }else{
                            setStationTitle(title);
                        }
                    }

                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }

                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    startVUMeterAnimation();
                } break;
                case 101: {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if( loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if( imBuffer != null)imBuffer.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                } break;
                case 104: {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                } break;
                // Buffering started: the spinner is shown and the button already offers stop, so a
                // tap while connecting sends stop.
                case 109: {
                    if (getPlayer() == null) { return; }
                    setStationTitle(getPlayer().getCurrentTitle());
                    if( loadingRadio != null){
                        loadingRadio.setVisibility(View.VISIBLE);
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    setStationLogo(getPlayer().getCurrentStationLogo());
                } break;
                // Shows the play bar. When the VU meter already runs, it returns early and leaves
                // the button alone; otherwise the icon follows the player's real playing state.
                case 110: {
                    showPlayBar();
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if(mVumeterRunning) break;
                    if( getPlayer() != null && getPlayer().isPlaying()) {
                        updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                        startVUMeterAnimation();
                    }else{
                        updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    }
                } break;
                case 111: {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                } break;
                // Connection failure: same reset as the idle cases, plus a message to the user.
                case 112: {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null){
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if(imBuffer != null)imBuffer.setVisibility(View.GONE);
                    Utils.showInfo(FragmentsController.this , getString(R.string.connection_failed));
                } break;
                // 310 queues a feed update; 311 rejoins the load chain at 305.
                case 310:
                    doDbUpdateBeforeLoad();
                    break;
                case 311:
                    sendPrivateMessage(305);
                    break;
                case 312:
                    updateNewsBadge();
                    break;
                case 313:
                    updateCommentCounter();
                    break;
                case 1002:
                    showUserNotificationBox();
                    return;
                case 1003:
                    showRewardInvitationBox();
                    break;
                case 1004:
                    showUpdateAvailableDialog();
                    break;
                // Any other ID goes to the channel fragments with its payload.
                default:
                    forwardMessageToFragment(msg_id, payload);
                    break;
            } //switch
        } //handleMessage()
    };

    /**
     * Handler registered with Settings for feed events. Category events go to that category's
     * FeedsFragment handler. A missing handler, or one equal to msgHandler, instead adds a feed
     * fragment once the fragment list exists. Other listed IDs are forwarded to channel fragments
     * or broadcast to every feed fragment.
     */
    public final Handler msgFeedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle payload = msg.getData().getBundle("PAYLOAD");

            switch (msg_id) {
                case 202:
                case 203:
                case 503:
                case 504:
                case 505:
                case 701: {
                    String category = msg.getData().getString("category");
                    Handler categoryHandler = getFragmentHandler(category);

                    if( categoryHandler != null && categoryHandler != msgHandler ) {

                        // A new bundle holds a copy of the incoming data with MSG_ID set again, so
                        // the fragment gets its own Message.
                        Message msg1 = categoryHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putAll(msg.getData());
                        b.putInt("MSG_ID", msg_id);
                        msg1.setData(b);

                        categoryHandler.sendMessage(msg1);
                    } else if(mFragmentList != null){
                        try{
                            // The new fragment is placed at the category's index in the
                            // active-category list. A category missing from that list, or a null
                            // list (through the NullPointerException), leads to an append instead.
                            int position = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode).indexOf(category);
                            addFeedFragment(category, null,position < 0 ? null : new Integer(position));
                            updateNewsFragment();
                        }catch (NullPointerException npe){
                            addFeedFragment(category, null,null);
                            updateNewsFragment();
                        }
                    }
                } break;
                // 306 and 308 go to the channel fragments, like msgHandler's default branch. 515,
                // 516 and 518 go to every feed fragment with the full data bundle.
                case 306:
                case 308:
                    forwardMessageToFragment(msg_id, payload);
                    break;
                case 515:
                case 516:
                case 518:
                    sendBroadcastFragmentsMessage(msg_id, msg.getData());
                    break;
            } //switch
        } //handleMessage

    };

    /**
     * Sends one new Message per feed fragment, each with its own copy of the payload plus MSG_ID,
     * because a Message cannot be queued on two handlers. Fragments that return no handler are
     * skipped.
     */
    public void sendBroadcastFragmentsMessage(int msg_id, Bundle payload){
        if(channelsMap == null)return;
        Iterator<String> iterator = channelsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Handler categoryHandler = channelsMap.get(key.toLowerCase()).getHandler();
            if (categoryHandler == null) continue;

            Message msg1 = categoryHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putAll(payload);
            b.putInt("MSG_ID", msg_id);
            msg1.setData(b);

            categoryHandler.sendMessage(msg1);
        }
    }

    /**
     * The lower-cased key is tried first, then the exact name. For example, "Sport" finds the
     * entry stored under "sport". Null when neither is present.
     */
    public Handler getFragmentHandler(String category){
        if (channelsMap.containsKey(category) || channelsMap.containsKey(category.toLowerCase())){
            if (channelsMap.containsKey(category.toLowerCase())) {
                return channelsMap.get(category.toLowerCase()).getHandler();
            }else {
                return channelsMap.get(category).getHandler();
            }
        }
        return null;
    }

    /**
     * Queues the ID on msgHandler instead of acting at once. Calls from the startup thread
     * therefore run on the main thread in the order they were sent.
     */
    private void sendPrivateMessage(int msg_id){

        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);

        Message msg = msgHandler.obtainMessage();
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    @Override
    public Handler getMsgHandler(){
        return msgHandler;
    }

    public Handler getMessageHandler(){

        return msgHandler;
    }

    @Override
    protected void handleMessage(int what, Bundle data) {
        Message msg = msgHandler.obtainMessage();

        msg.what = what;
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }

    /**
     * The event bundle goes under PAYLOAD, which msgHandler reads and hands to
     * forwardMessageToFragment in its default branch.
     */
    public void sendMessage(int noti_code, Bundle event) {

        Message msg = msgHandler.obtainMessage();

        Bundle data = new Bundle();

        data.putInt("MSG_ID", noti_code);

        if (event != null) {data.putBundle("PAYLOAD", event);}

        msg.setData(data);
        msgHandler.sendMessage(msg);
    }

    /**
     * Two passes over the channel maps: RadioFragment instances first, then StationFragment
     * instances. Nothing happens before createFragments has built the list.
     */
    private void forwardMessageToFragment(int msg_id, Bundle msg) {

        if (mFragmentList != null) {
            for ( HashMap<String, Object> radioMap : mFragmentList ) {
                Fragment f = (Fragment) radioMap.get("Fragment");

                if( f instanceof RadioFragment && f != null ) {
                    RadioFragment fm = (RadioFragment) f;
                    fm.sendPrivateInit(msg_id, msg);
                }
            }
        }
        if (mFragmentList != null) {
            for ( HashMap<String, Object> radioMap : mFragmentList ) {
                Fragment f = (Fragment) radioMap.get("Fragment");
                if( f instanceof StationFragment ) {
                    StationFragment fm = (StationFragment) f;
                    fm.sendPrivateInit(msg_id, msg);
                }
            }
        }


    } //forwardMessageToFragment()

    /**
     * The running flag is set inside the posted runnable, not at call time. The playback
     * notification service is started on every call that posts the animation.
     */
    @Override
    public void startVUMeterAnimation(){
        if(imBuffer == null || mVumeterRunning) return;
        imBuffer.post(new Runnable() {
            @Override
            public void run() {

                imBuffer.setVisibility(View.VISIBLE);
                imBuffer.setBackgroundResource(R.drawable.vumeter);
                // The vumeter drawable must be an animation list, since the background is cast to
                // AnimationDrawable before starting.
                mVuMeterAnimation = (AnimationDrawable) imBuffer.getBackground();
                mVuMeterAnimation.start();
                mVumeterRunning = true;
                if(loadingRadio != null){
                    loadingRadio.setVisibility(View.GONE);
                }
            }
        });

        startPlayNotificationService();
    }

    @Override
    public void stopVUMeterAnimation(){
        if(imBuffer == null) return;
        imBuffer.post(new Runnable() {
            @Override
            public void run() {

                imBuffer.setVisibility(View.GONE);
                mVumeterRunning = false;
                if(mVuMeterAnimation != null)mVuMeterAnimation.stop();

            }
        });
    }

    private void forwardGCM(Bundle msg){
    }

    @Override
    public void closeTrendView(){
    }

    public void moveRightDrawer(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

}
