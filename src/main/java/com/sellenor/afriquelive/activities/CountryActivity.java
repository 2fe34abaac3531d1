/*
 * Start-up screen that decides where the app opens and relays player status to the other screens.
 * onCreate reads launch extras for a chat message, a feed notification or an alarm, then takes one
 * of two paths. A launch with one of those flags calls loadDelayed. A plain launch shows the
 * splash and waits for continueAfterGettingAds. Both paths reach loadApp, which wires the list and
 * play button, asks msgHandler to check push registration, and ends in loadLastSelectedCountry.
 * Every route except loadNotificationFeed ends in loadCountryMedia, which starts
 * FragmentsController and finishes this activity. msgHandler maps player MSG_ID codes to play
 * button, title, logo and VU meter changes, then passes each code on to PlayerActivity and
 * FragmentsController when they exist.
 */
package com.sellenor.afriquelive.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.GoogleAnalyticsApp;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.PlaylistActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.CtrlProgressDialog;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.turbomanage.storm.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CountryActivity extends BaseActivity {

    /**
     * Assigned in onCreate and read by loadLastSelectedCountry, loadGCM and the token callback, so
     * none of these may run before onCreate.
     */
    public static Settings mSettings;
    public static CtrlProgressDialog progressDialog;
    /**
     * Cleared at the start of onCreate, then raised only when the matching extra is true, so a
     * later launch without the extra does not keep the value an earlier launch left.
     */
    private static boolean OnAlarm = false;
    private static boolean OnChatMessage = false;
    /**
     * Cleared at the start of onCreate, in onResume and in loadNotificationFeed, so its
     * notification extras are only attached by loadCountryMedia while the current launch is being
     * handled.
     */
    private static boolean OnFeedNotification = false;
    private static final String LOG_TAG = CountryActivity.class.getName();
    /**
     * These three are filled only when the launch carries onFeedNotification, and loadCountryMedia
     * copies them into the FragmentsController intent.
     */
    private static String mFeedNotificationCode = null;
    private static String mFeedNotificationCategory = null;
    private static String mFeedNotificationCountryName = null;
    private ListView countryList;
    /**
     * Rows with at least "code" and "country" keys; it is the same list handed to
     * fm.loadCountries, so a click position indexes it directly.
     */
    List<HashMap<String, String>> mCountries;
    View buttonPlay;
    AdView adView;
    public static FeedManager fm;
    Intent alarmIntent = null;
    boolean alarmIntenPending = false;
    ImageLoader imageLoader = null;
    ProgressBar loadingRadio;
    ProgressBar appLoading;
    /**
     * Station values are copied from any extras that carry them, whether or not onAlarm is set;
     * the chat path in loadCountryListNew reuses alarmStationCountry as both code and country.
     */
    String alarmStationName = null;
    String alarmStationUrl = null;
    String alarmStationCountry = null;
    String alarmStationLogoUrl = null;
    String alarmStationBr = null;
    TextView textViewTitle;
    ImageView ivStationLogo = null;
    /**
     * Set in onCreate and cleared in onDestroy; the status toasts in msgHandler pass this static
     * rather than the enclosing activity.
     */
    public static CountryActivity instance = null;
    FeedViewUtils viewUtils;
    private View mainView = null;
    ImageView imBuffer = null;
    AnimationDrawable mVuMeterAnimation;


    private Bundle mNotificationBunble;
    private Context mContext;
    /**
     * Keeps startVUMeterAnimation from restarting a running animation and lets message 110 skip
     * its refresh and relay while the meter runs.
     */
    private boolean mVumeterRunning = false;
    private LinearLayout mSplasView;
    public boolean isPaused = false;
    Dialog diaglogPlaylist = null;
    private TextView mVersion;


    /**
     * Returns null before onCreate and after onDestroy, so callers must check.
     */
    public static CountryActivity getInstance() {
        return instance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics failures are swallowed so that a tracking error cannot stop the activity from
        // starting.
        try {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);

        } catch (Exception e) {
        }
    }

    /**
     * Static delegate, so callers holding only a Context can reach the same database helper.
     */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        return AfriqueliveDbFactory.getDatabaseHelper(context);
    }


    @Override
    protected void onStop() {
        super.onStop();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Exception e) {
        }
    }

    /**
     * Without a splash layout this does nothing at all, and the loading bar is not shown either.
     */
    private void showSplash() {
        if (mSplasView == null) {
            return;
        }
        if (appLoading != null) {
            appLoading.setVisibility(View.VISIBLE);
        }
        mSplasView.setVisibility(View.VISIBLE);
    }

    private void hideSplash() {
        if (mSplasView == null) {
            return;
        }
        if (appLoading != null) {
            appLoading.setVisibility(View.GONE);
        }
        mSplasView.setVisibility(View.GONE);
    }

    /**
     * Hands the base class the same handler that sendPrivateMessage and handleMessage post to.
     */
    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Catching Error as well as Exception keeps a window call the platform lacks from aborting
        // onCreate; the content view is still set below.
        try {
            // A window feature must be requested before setContentView, so this block has to stay
            // ahead of it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception | Error ex) {

        }
        setContentView(R.layout.countriesmain);
        mainView = findViewById(R.id.countriesLinearLayout);
        mContext = this;
        // Published before any loading starts, so status messages that arrive early can already
        // find this activity.
        instance = this;
        mSettings = Settings.getInstance(this);
        imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);
        fm = new FeedManager(this);
        viewUtils = new FeedViewUtils(this);
        mSplasView = (LinearLayout) findViewById(R.id.splash_view);
        mVersion = (TextView) findViewById(R.id.version);
        appLoading = (ProgressBar) findViewById(R.id.progressBar2);
        // Reset before the extras are read, so a plain launch does not inherit a notification,
        // alarm or chat flag from an earlier one.
        OnFeedNotification = false;
        OnAlarm = false;
        OnChatMessage = false;
        isPaused = false;

        Bundle extras = getIntent().getExtras();
        if (mVersion != null) {
            mVersion.setText("V. " + Utils.getReleaseVersion(mContext));
        }
        if (extras != null) {
            // getBoolean gives false for a missing key, so the flag is only ever raised here; it
            // was cleared above.
            if (extras.getBoolean("onChatMessage")) {
                OnChatMessage = extras.getBoolean("onChatMessage");
            }
            if (extras.getBoolean("onFeedNotification")) {
                OnFeedNotification = extras.getBoolean("onFeedNotification");
            }
            if (OnFeedNotification) {
                mFeedNotificationCode = extras.getString("code");
                if (extras.containsKey("country_name")) {
                    mFeedNotificationCountryName = extras.getString("country_name");
                }
                mFeedNotificationCategory = extras.getString("category");
                mNotificationBunble = extras.getBundle("FeedBundle");
                // Storing the notification's code makes loadLastSelectedCountry open that code's
                // media directly, provided a country name is also stored.
                if (mFeedNotificationCode != null && !mFeedNotificationCode.equals("")) {
                    mSettings.saveLastSelectedCode(mFeedNotificationCode);
                }
                // Strips the notification keys from the launch intent so that a later read of
                // getIntent does not handle the same notification again; the values already copied
                // into fields stay.
                clearIntentExtra();
            }
            if (extras.getBoolean("onAlarm")) {
                OnAlarm = extras.getBoolean("onAlarm");
            }
            if (extras.containsKey("stationCountry")) {
                alarmStationCountry = extras.getString("stationCountry");
            }
            if (extras.containsKey("stationLogo")) {
                alarmStationLogoUrl = extras.getString("stationLogo");
            }
            if (extras.containsKey("stationName")) {
                alarmStationName = extras.getString("stationName");
            }
            if (extras.containsKey("stationUrl")) {
                alarmStationUrl = extras.getString("stationUrl");
            }
            if (extras.containsKey("stationBr")) {
                alarmStationBr = extras.getString("stationBr");
            }
        }
        Config.FLAGS_RESOURCES.containsKey("a1");
        buttonPlay = findViewById(R.id.btPlay);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
        imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);
        MobileAds.initialize(this, this.getString(R.string.admob_app_id));
        FirebaseInit();
        // A launch from a notification, alarm or chat message skips the splash and goes through
        // loadDelayed. A plain launch shows the splash and only loads once continueAfterGettingAds
        // runs.
        if (OnFeedNotification || OnAlarm || OnChatMessage) {
            loadDelayed();
            loadNativeAds(false);
        } else {
            showSplash();
            loadNativeAds(false);
        }
    }


    /**
     * Feed notifications load at once; alarm and chat launches wait 1000 ms on a Handler bound to
     * the main looper, so loadApp still runs on the UI thread.
     */
    public void loadDelayed() {
        if (OnFeedNotification) {
            loadApp();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadApp();
                }
            }, 1000);
        }
    }

    /**
     * Order matters: countryList must be found before InitListener attaches its click listener,
     * and buttonPlay, found in onCreate, must exist before loadButtons. loadLastSelectedCountry
     * comes last because it may leave this screen at once.
     */
    public void loadApp() {
        if (appLoading != null) {
            appLoading.setVisibility(View.GONE);
        }
        countryList = (ListView) findViewById(R.id.countries_list);
        // The loading box stays visible until the adapter set by fm.loadCountries has rows.
        countryList.setEmptyView(findViewById(R.id.loadingBox));
        progressDialog = new CtrlProgressDialog(CountryActivity.this);
        InitListener();
        loadButtons();
        setTitle(R.string.title_country_selection);
        // triggers the push registration check
        sendPrivateMessage(801);
        try {
            // A failed tracker lookup or send is ignored, so analytics cannot block the rest of
            // loadApp.
            Tracker tracker = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
            tracker.setScreenName("Home");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ex) {
        }
        initPlayerControls();
        loadLastSelectedCountry();
    }

    @Override
    protected void continueAfterGettingAds() {
        hideSplash();
        loadApp();
    }


    /**
     * Only these keys and the data URI are removed; "country_name" and the boolean flags remain in
     * the intent.
     */
    public void clearIntentExtra() {
        getIntent().removeExtra("code");
        getIntent().removeExtra("category");
        getIntent().removeExtra("name");
        getIntent().removeExtra("position");
        getIntent().removeExtra("feed");
        getIntent().setData(null);
    }


    @Override
    protected void onDestroy() {
        // Clearing instance here makes getInstance and the toast calls in msgHandler see null once
        // the activity is gone.
        isPaused = true;
        if (adView != null) {
            adView.destroy();
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        isPaused = false;
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Once the user comes back, a pending feed notification is no longer applied, so
        // loadCountryMedia will not add its extras.
        OnFeedNotification = false;
        isPaused = false;
        // Restores the title and stop icon when playback continued while this screen was hidden.
        if (getPlayer() != null && getPlayer().isPlaying()) {
            setPlaying(getPlayer().getCurrentTitle());
        }
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        isPaused = true;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    @Override
    public void setStationLogo(final String logoUrl) {
        // Null and empty URLs leave the current logo in place.
        if (logoUrl == null) {
            return;
        }
        if (logoUrl.equals("")) {
            return;
        }

        ivStationLogo = (ImageView) mainView.findViewById(R.id.radio_logo);
        if (ivStationLogo != null) {
            ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logoUrl));
        }
    }

    @Override
    public void setStationTitle(String pData) {
        // The text is set as SPANNABLE first, so Utils.formatTitle gets styleable text; if it
        // returns null the plain title stays.
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        if (textViewTitle != null) {
            textViewTitle.setText(pData, TextView.BufferType.SPANNABLE);
            Spannable spannable = Utils.formatTitle(textViewTitle.getText());
            if (spannable != null) {
                textViewTitle.setText(spannable);
            }
        }
    }

    @Override
    public void updatePlayButton(int pStatus) {
        if (buttonPlay != null) {
            ((FancyButton) buttonPlay).setIconResource(pStatus);
        }
    }

    public void setPlaying(String pData) {
        // A null or empty title leaves both the title and the button unchanged.
        if (pData == null) {
            return;
        }
        if (pData.equals("")) {
            return;
        }
        setStationTitle(pData);
        updatePlayButton(R.mipmap.ic_action_playback_stop_white);
    }

    public void setStop() {
        updatePlayButton(R.mipmap.ic_action_playback_play_white);
    }

    private void loadButtons() {

        // The button works only once the player has a non-empty played URL, so it cannot start
        // playback before a station was chosen elsewhere.
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vb) {

                if (getPlayer() == null) {
                    return;
                }

                if (getPlayer().getPlayedUrl() != null && !getPlayer().getPlayedUrl().equals("")) {
                } else {
                    return;
                }

                // Toggles on the player's own isPlaying state rather than on the icon, so the icon
                // cannot put the button out of step with playback.
                if (!getPlayer().isPlaying()) {
                    String URL = getPlayer().getPlayedUrl();
                    if (URL == null) {
                        return;
                    }
                    // The handler is attached before the play signal so that the player's status
                    // messages for this start reach msgHandler.
                    getPlayer().setHandler(msgHandler);
                    getPlayer().sendPlaySignal(URL);
                    setPlaying(getPlayer().getCurrentTitle());
                } else {
                    getPlayer().sendStopSignal();
                    setStop();
                }
            }
        });

    }

    private void loadNotificationFeed() {
        // Only a non-empty bundle leads anywhere; its "feed_entry" value must be a String map,
        // otherwise the cast fails and nothing starts.
        if (mNotificationBunble != null && !mNotificationBunble.isEmpty()) {
            Intent intent = new Intent(this, FeedViewActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(mNotificationBunble);
            Map<String, String> feed = null;
            try {
                feed = (Map<String, String>) mNotificationBunble.get("feed_entry");
            } catch (Exception ex) {
                return;
            }
            intent.putExtra("title", feed.get("title"));
            // "category" and "code" are read from the bundle as shorts, while the other fields
            // come from the feed map as strings.
            intent.putExtra("category", mNotificationBunble.getShort("category"));
            intent.putExtra("maintitle", feed.get("maintitle"));
            intent.putExtra("code", mNotificationBunble.getShort("code"));
            intent.putExtra("pubdate", feed.get("pubdate"));
            intent.putExtra("link", feed.get("link"));
            intent.putExtra("logo", feed.get("logo"));
            intent.putExtra("image", feed.get("image"));
            intent.putExtra("favicon", feed.get("favicon"));
            intent.putExtra("description", feed.get("description"));
            intent.putExtra("subtitle", feed.get("subtitle"));
            intent.putExtra("encoding", feed.get("encoding"));
            intent.putExtra("DieOnDestroy", true);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // The bundle and flag are cleared before finish so that the same notification is not
            // opened twice.
            mNotificationBunble = null;
            OnFeedNotification = false;
            finish();
        }
    }

    private void InitListener() {

        // Clicks depend on mCountries having been set by onPostExecute; the list shows only its
        // empty view until then, so no row can be clicked earlier.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

                HashMap<String, String> countryMap = mCountries.get(position);
                countryMap.put("OnChatMessage", "false");

                String code = countryMap.get("code");
                String country = countryMap.get("country");
                countryMap.put("code", code);

                // The selection is saved only for a non-empty code, so the next launch can reopen
                // this country directly; loadCountryMedia saves it again on its own thread.
                if (code != null && !code.equals("")) {
                    Settings.getInstance(mContext).saveLastSelectedCode(code);
                    Settings.getInstance(mContext).saveLastSelectedCountryName(country);
                }
                loadCountryMedia(countryMap, null);
                return;
            }
        });

    }


    /**
     * Opened from msgHandler when MSG_ID 502 arrives.
     */
    private void showPlaylistNew() {
        Intent intent = new Intent(this, PlaylistActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }


    /**
     * Later putExtra calls overwrite earlier ones with the same key. For example, a map code "x"
     * becomes alarmStationCountry when OnAlarm is set, then mFeedNotificationCode when
     * OnFeedNotification is also set, so the feed notification wins.
     */
    private void loadCountryMedia(HashMap<String, String> countryMap, Bundle feedBundle) {
        Intent intent = new Intent(this, FragmentsController.class);
        final String code = countryMap.get("code");
        final String country = countryMap.get("country");
        final String onChatMessage = countryMap.get("OnChatMessage");

        // The map's "onFeedNotification" is a String; if OnFeedNotification is set below, a
        // boolean true replaces it under the same key.
        if (countryMap.containsKey("onFeedNotification")) {
            intent.putExtra("onFeedNotification", countryMap.get("onFeedNotification"));
        }
        intent.putExtra("code", code);
        intent.putExtra("country_name", country);

        // Settings are written on a separate thread, so the write may still be running when finish
        // is called below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (code != null && !code.equals("")) {
                    Settings.getInstance(mContext).saveLastSelectedCode(code);
                    Settings.getInstance(mContext).saveLastSelectedCountryName(country);
                    if (country != null && !country.equals("")) {
                        mSettings.saveLastSelectedCountryName(country);
                    }
                    if (code != null && !code.equals("")) {
                        mSettings.saveLastSelectedCode(code);
                    }
                }
            }
        }).start();
        if (OnAlarm) {
            intent.putExtra("code", alarmStationCountry);
            intent.putExtra("station_name", alarmStationName);
            intent.putExtra("station_url", alarmStationUrl);
            intent.putExtra("station_logo", alarmStationLogoUrl);
            intent.putExtra("station_br", alarmStationBr);
            intent.putExtra("onAlarm", true);
        }

        if (OnFeedNotification) {
            intent.putExtra("onFeedNotification", true);
            intent.putExtra("FeedNotificationCode", mFeedNotificationCode);
            intent.putExtra("FeedNotificationCategory", mFeedNotificationCategory);
            if (mFeedNotificationCountryName != null && !mFeedNotificationCountryName.equals("")) {
                intent.putExtra("country_name", mFeedNotificationCountryName);
            }
            intent.putExtra("code", mFeedNotificationCode);
        }
        // "station_name" is always sent, even without an alarm, and may be null.
        intent.putExtra("on_chat_message", onChatMessage);
        intent.putExtra("station_name", alarmStationName);
        if (feedBundle != null) {
            intent.putExtra("FeedBundle", feedBundle);
        }
        // setFlags replaces any flags already on the intent, leaving only NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the media screen does
        // not return here.
        finish();

    }

    /**
     * Shows the country list when no usable saved selection exists. The privacy dialog opens at
     * most while the policy is not yet marked as shown. The fetch runs on a plain thread and the
     * result is applied on the UI thread.
     */
    private void loadCountryListNew() {
        hideSplash();
        if (!mSettings.hasShownPrivatePolicy()) {
            openPrivacyDialog();
        }
        new Thread() {
            ArrayList<HashMap<String, String>> countries = null;

            private void doInBackground() {
                // A null or empty first result is retried once; a second failure is passed on
                // unchanged.
                if (fm != null) {
                    countries = fm.getCountries();
                    if (countries == null || countries.isEmpty()) {
                        countries = fm.getCountries();
                    }
                }
            }

            private void onPostExecute() {
                // Wrapping the list makes its methods synchronized for any later access from other
                // threads; fm.loadCountries and the click listener share this same instance.
                mCountries = Collections.synchronizedList(countries);
                fm.loadCountries(countryList, mCountries);
                // A chat launch leaves the list at once for the alarm station's country.
                if (OnChatMessage) {
                    HashMap<String, String> countryMap = new HashMap<String, String>();
                    countryMap.put("code", alarmStationCountry);
                    countryMap.put("station_logo", alarmStationLogoUrl);
                    countryMap.put("station_name", alarmStationName);
                    countryMap.put("country", alarmStationCountry);
                    countryMap.put("OnChatMessage", OnChatMessage + "");
                    loadCountryMedia(countryMap, null);
                    return;
                }
                if (OnFeedNotification && mNotificationBunble != null) {
                    HashMap<String, String> countryMap = new HashMap<String, String>();
                    countryMap.put("code", mNotificationBunble.getString("code"));
                    countryMap.put("country", mNotificationBunble.getString("country"));
                    countryMap.put("category", mNotificationBunble.getString("category"));
                    countryMap.put("onFeedNotification", OnFeedNotification + "");
                    countryMap.put("OnChatMessage", "false");
                    loadCountryMedia(countryMap, mNotificationBunble);
                    return;
                }

            }

            @Override
            public void run() {
                doInBackground();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });

            }
        }.start();

    }

    /**
     * The code travels in the data bundle under "MSG_ID", not in Message.what, because msgHandler
     * switches on the bundle value.
     */
    private void sendPrivateMessage(int pCode) {
        Bundle data = new Bundle();
        data.putInt("MSG_ID", pCode);
        Message message = msgHandler.obtainMessage();
        message.setData(data);
        msgHandler.sendMessage(message);
    }


    /**
     * msgHandler ignores what and reads MSG_ID from pBundle; a bundle without it yields 0, which
     * reaches the default case and is then relayed as 0.
     */
    @Override
    protected void handleMessage(int pCode, Bundle pBundle) {
        Message message = msgHandler.obtainMessage();
        message.what = pCode;
        message.setData(pBundle);
        msgHandler.sendMessage(message);
    }

    /**
     * The message is dropped when FragmentsController has no instance; otherwise it jumps ahead of
     * that handler's queued messages.
     */
    private void forwardMessageToFragmentController(Bundle bundle) {
        if (FragmentsController.instance != null) {
            Handler handler = FragmentsController.instance.getMessageHandler();
            Message message = handler.obtainMessage();
            message.setData(bundle);
            handler.sendMessageAtFrontOfQueue(message);
        }

    }

    private void loadLastSelectedCountry() {
        // Both stored values must be non-empty to skip the list; the getters are expected to
        // return non-null strings since isEmpty is called on them.
        if (mSettings.getLastSelectedCountryName().isEmpty() || mSettings.getLastSelectedCode().isEmpty()) {
            loadCountryListNew();
        } else {
            final String code = mSettings.getLastSelectedCode();
            // The stored codes "a1" and "a2" always fall back to the list, even with a saved
            // country name; for any other code, such as "x", media opens at once.
            if (code.equalsIgnoreCase("a1") || code.equalsIgnoreCase("a2")) {
                loadCountryListNew();
            } else {
                final HashMap<String, String> countryMap = new HashMap<String, String>();
                countryMap.put("code", code);
                countryMap.put("country", mSettings.getLastSelectedCountryName());
                countryMap.put("OnChatMessage", "false");
                loadCountryMedia(countryMap, mNotificationBunble);
                return;
            }
        }
    }


    @Override
    protected void initPlayerControls() {


        // When playback is already running, MSG_ID 100 is put at the front of the queue so the
        // play state shows before anything else queued.
        if (getPlayer() != null && getPlayer().isPlaying()) {

            final Bundle data = new Bundle();
            data.putInt("MSG_ID", 100);
            Message message = msgHandler.obtainMessage();
            message.setData(data);
            msgHandler.sendMessageAtFrontOfQueue(message);
            setStationLogo(getPlayer().getCurrentStationLogo());
        }
    }

    @Override
    public void startVUMeterAnimation() {
        // Runs only when the buffer image exists and no animation is running, so repeated 100 or
        // 110 messages do not restart the drawable.
        if (imBuffer != null && !mVumeterRunning) {
            imBuffer.setVisibility(View.VISIBLE);
            // The background must be an animation-list drawable, since getBackground is cast to
            // AnimationDrawable right after.
            imBuffer.setBackgroundResource(R.drawable.vumeter);
            mVuMeterAnimation = (AnimationDrawable) imBuffer.getBackground();
            mVuMeterAnimation.start();
            mVumeterRunning = true;
            if (loadingRadio != null) {
                loadingRadio.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void stopVUMeterAnimation() {
        // The flag is cleared even if no animation was ever started, so the next start is always
        // allowed.
        if (imBuffer != null) {
            imBuffer.setVisibility(View.GONE);
        }
        mVumeterRunning = false;
        if (mVuMeterAnimation != null) {
            mVuMeterAnimation.stop();
        }
    }

    /**
     * Popup submenu picks go through the activity's normal options handling, and the click is
     * always reported as consumed.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            onOptionsItemSelected(menuItem);
            return true;
        }
    };


    /**
     * Created during construction on the main thread, so it runs on the UI thread. Every case
     * selects on the bundle's MSG_ID; cases that break are relayed afterwards, and cases that
     * return are not.
     */
    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int MSG_ID = msg.getData().getInt("MSG_ID");
            switch (MSG_ID) {

                case 801:
                    loadGCM();
                    break;
                case 502:
                    showPlaylistNew();
                    break;
                case 511:
                    loadNotificationFeed();
                    break;
                // Playback running: title from the player, stop icon, spinner hidden, VU meter
                // started.
                case 100:
                    if (getPlayer() != null) {
                        setPlaying(getPlayer().getCurrentTitle());
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    startVUMeterAnimation();
                    break;
                case 101:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (imBuffer != null) {
                        imBuffer.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                    break;
                case 102:
                    Log.w(LOG_TAG, "handler: MSG_PLAYER_ERROR");
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    if (imBuffer != null) {
                        imBuffer.setVisibility(View.GONE);
                    }
                    Utils.showInfo(CountryActivity.instance, getString(R.string.play_error));
                    stopVUMeterAnimation();
                    break;
                case 103:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                    break;
                case 104:
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    Utils.showInfo(CountryActivity.instance, getString(R.string.aborted));
                    stopVUMeterAnimation();
                    break;
                // Sets the title, shows the spinner and refreshes the logo while leaving the VU
                // meter as it is.
                case 109:
                    if (getPlayer() != null) {
                        setPlaying(getPlayer().getCurrentTitle());
                    }
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.VISIBLE);
                    }
                    if (getPlayer() != null) {
                        setStationLogo(getPlayer().getCurrentStationLogo());
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    break;
                // When the meter is stopped, the stop icon is set and the meter starts only if the
                // player reports it is playing.
                case 110:
                    // already animating: nothing to refresh and nothing to forward
                    if (mVumeterRunning) {
                        return;
                    }
                    if (getPlayer() != null) {
                        if (getPlayer().isPlaying()) {
                            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                            startVUMeterAnimation();
                        } else {
                            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                        }
                    }
                    break;
                case 200:
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    Utils.showInfo(CountryActivity.instance, getString(R.string.dead_url));
                    stopVUMeterAnimation();
                    break;
                case 111:
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    Utils.showInfo(CountryActivity.instance, getString(R.string.server_full));
                    break;
                case 112:
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                    break;
                case 106:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.VISIBLE);
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    break;
                case 210:
                    if (getPlayer() == null) {
                        return;
                    }
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    // With a non-empty stream title the display becomes "station | title", for
                    // example "Radio X | Song"; an empty title leaves the station title.
                    String title = getPlayer().getMetaStreamTitle();
                    if (title != null && !title.equals("")) {
                        String station = getPlayer().getCurrentTitle();
                        setStationTitle(station + " | " + title);
                    }
                    String logo = getPlayer().getMetaStreamUrl();
                    // Only URLs ending exactly in ".jpg" or ".png" become the logo; "cover.jpeg"
                    // or an uppercase ".PNG" is ignored.
                    if (logo.endsWith(".jpg") || logo.endsWith(".png")) {
                        setStationLogo(logo);
                    }
                    break;
                case 1000:
                    // payload is handed to the fragments controller only
                    Bundle payload = msg.getData();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MSG_ID", 1000);
                    bundle.putBundle("PAYLOAD", (Bundle) payload.get("PAYLOAD"));
                    forwardMessageToFragmentController(bundle);
                    return;
                case 1600:
                    endApplication();
                    break;
                default:
                    break;
            }

            // Both listeners receive only the MSG_ID, not the original bundle, and each gets it
            // ahead of its own queued messages.
            if (PlayerActivity.instance != null) {
                Handler pHandler = PlayerActivity.instance.getMessageHandler();
                Message pMessage = pHandler.obtainMessage();
                Bundle pbundle = new Bundle();
                pbundle.putInt("MSG_ID", MSG_ID);
                pMessage.setData(pbundle);
                pHandler.sendMessageAtFrontOfQueue(pMessage);
            }

            if (FragmentsController.instance != null) {
                Handler pHandler = FragmentsController.instance.getMessageHandler();
                Message pMessage = pHandler.obtainMessage();
                Bundle pbundle = new Bundle();
                pbundle.putInt("MSG_ID", MSG_ID);
                pMessage.setData(pbundle);
                pHandler.sendMessageAtFrontOfQueue(pMessage);
            }
        }

    };

    ///*************************GCM*****************************

    private void loadGCM() {
        // Registration starts only when the device is connected and no ID is stored, so once a
        // token is saved later launches skip it.
        String regId = mSettings.getRegID();
        if (Utils.isConnected(this) && (regId == null || regId.equals(""))) {
            new Thread() {
                @Override
                public void run() {
                    registerToGCMNew();
                }
            }.start();
        }
    }

    private void registerToGCMNew() {

        // getToken completes asynchronously; a failed task is ignored, so the next loadApp tries
        // again.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // An empty or null token is not stored, which keeps the stored ID empty
                        // and the registration check active.
                        if (token != null && !token.equals("")) {
                            mSettings.setRegID(token);
                        }
                    }
                });
    }

    ///*************************GCM*****************************


}
