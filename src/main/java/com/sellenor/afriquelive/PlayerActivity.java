/*
 * Plays one radio station, given as a "media" string map, through a bound playback service, and
 * shows that station's chat comments, ads and a word of the day. onCreate stores the station in
 * static fields and queues message 600; the handler then runs ads, controls, player sync and the
 * first comment load in a fixed order. The playback service and this class report state by sending
 * numbered messages to msgHandler, which redraws the play button, loading spinner, VU meter and
 * stream text. Comments are cached per station in a static map, and PostCommentAsync shows a
 * pending row before the server list replaces it. Static fields and the static instance outlive
 * one activity, so a later instance starts from the values an earlier one left.
 */
package com.sellenor.afriquelive;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.CommentsAdapter;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.BlurTransform;
import com.sellenor.afriquelive.uiutils.CustomEditText;
import com.sellenor.afriquelive.uiutils.DrawableClickListener;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.OnDebouncedClickListener;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.ui.LightTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends BaseActivity {

    private static final String LOG_TAG = PlayerActivity.class.getName();

    /**
     * Station fields are static, so they keep the last station's values across activity instances;
     * onCreate, playRadio and initPlayer each overwrite them, and the handler's title updates read
     * currentStation from here.
     */
    private static String currentStation = null;
    private static String currentBitrate = null;
    private static String currentStationUrl = null;
    private static String stationDescription = null;
    private static String currentHits = null;
    private static String currentCode = null;
    private static String currentStationLogo = null;
    /**
     * Per-instance station name, used as the chat room name, the comment "article" and the toolbar
     * title.
     */
    private String mStationName = null;
    /**
     * Station map read with the keys "name", "br", "hits", "country", "description", "image" and
     * "url"; it is saved under "media" in onSaveInstanceState and read back in onCreate.
     */
    private static HashMap<String, String> mRadio = null;
    /**
     * Chat room of the open station, set to mStationName in onCreate; notifyRoom only forwards
     * updates whose room equals this value.
     */
    private static String Room = null;
    /**
     * Counters taken from the comment response as text; the badges show them, capped at "+99".
     */
    private static String mImpressions = "0";
    private static String mUsers = "0";
    private static String mComment = null;
    private static String mLogoUrl = null;
    /**
     * Comment lists cached by mDBKey so reopening a station shows its last list at once; onCreate
     * creates the map when null and onDestroy clears it and sets it to null.
     */
    private static Map<String, List<Map<String, String>>> mCommentsListDb = null;
    private static AdView adView = null;
    private static InterstitialAd interstitialAd = null;

    /**
     * Set in onCreate and cleared in onDestroy, so with several instances it points at the one
     * created last.
     */
    public static PlayerActivity instance;
    String mDBKey = null;
    private View mPlayerLinearLayout = null;
    View buttonPlay = null;
    Button buttonAddChat = null;
    Button buttonSend = null;
    /**
     * Rows the comment adapter shows; it is replaced with the cached list in onCreate and with
     * server lists after loading or posting, and PostCommentAsync inserts pending rows at index 0.
     */
    List<Map<String, String>> mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private RelativeLayout mBadgeLayout = null;
    private RelativeLayout mChatBadgeLayout = null;
    private MenuItem mCommentMenuIitem = null;
    private MenuItem mChatMenuIitem = null;
    private MenuItem mFavMenuIitem = null;
    private CustomEditText mMessageEdit = null;
    private EditText mMessageEditLarge = null;
    private View mAddAttachment = null;
    private View mAddAttachmentVideo = null;
    private TextView mUsersBadgeTV = null;
    private TextView mMessagesBadgeTV = null;
    Toolbar toolbar;
    /**
     * False between onResume and onPause; a room update (1000) only clears the room's
     * pending-message mark while this is false.
     */
    public boolean isPaused = false;
    public boolean isFirstCommentLoad = false;
    /**
     * Guards startVUMeterAnimation and case 110; it changes inside runnables posted to the meter
     * view, so it turns true only once that runnable runs.
     */
    private boolean mVumeterRunning = false;
    ProgressBar loadingRadio = null;
    AnimationDrawable mVuMeterAnimation;
    ImageView imageViewVumeter = null;
    View mDialogRootView;
    FeedViewUtils viewUtils;
    CommentsAdapter mListViewAdapter = null;
    RecyclerView.Adapter mCommentRAdapter = null;
    LinearLayoutManager mLayoutManager;
    RecyclerView mCommentsListLayout;
    ProgressBar loadingFeed;
    int loadCount = 0;
    boolean loadRecycleList = true;
    FloatingActionButton mAddMessageButton;
    FloatingActionButton mAddMessage2Button;

    Picasso mPicasso;

    // Dispatches player, chat and UI events by their MSG_ID
    @SuppressLint("HandlerLeak")
    Handler msgHandler = new Handler() {
        // The id comes from the bundle's "MSG_ID" int, not from Message.what; a bundle without it
        // reads as 0 and falls to the default case.
        public void handleMessage(Message msg) {
            int msgId = msg.getData().getInt("MSG_ID");
            switch (msgId) {
                // 90 is what the play button sends; toggleStation either binds the service or
                // starts or stops the stream.
                case 90:
                    toggleStation();
                    break;
                // 601 is queued by the 600 startup step; with chat off the word of the day is also
                // requested here, since its text view is only filled when chat is off.
                case 601: {

                    boolean chatEnabled = mSettings.isChatEnabled();
                    loadCommentsNew(!chatEnabled);
                    if(!chatEnabled)
                        readWordOfTheDay(chatEnabled);

                    break;
                }
                // 7000 loads the banner and interstitial and then queues 9000, so the
                // word-of-the-day request lands behind anything already waiting in the queue.
                case 7000: {
                    loadAds();
                    loadAdsInt();
                    sendPrivateMessage(9000, null);
                    break;
                }

                case 9000: {
                    boolean chatEnabled = mSettings.isChatEnabled();
                    readWordOfTheDay(chatEnabled);
                    break;
                }
                // 602 flips the chat setting and restarts, because onCreate picks the layout from
                // that setting and only a new instance can switch it.
                case 602: {
                    shareToggleChat();
                    break;
                }
                // 8000 plays the URL carried as the string "PAYLOAD"; without a payload nothing
                // happens.
                case 8000:
                    if (msg.getData().containsKey("PAYLOAD")) {
                        String playURL = msg.getData().getString("PAYLOAD");
                        listen(playURL);
                    }
                    break;
                case 111:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    break;
                // 101 returns the screen to idle: play icon, spinner hidden, meter view hidden and
                // its animation stopped.
                case 101:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    if(imageViewVumeter != null)
                        imageViewVumeter.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                // 100 is sent by initPlayer and the resume task in initControls when the player
                // reports it is playing; it shows the stop icon, starts the meter and shows the
                // station name as stream text.
                case 100:
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    startVUMeterAnimation();
                    updateMetaText(currentStation);
                    break;
                // 109 shows the spinner together with the stop icon, so the user can cancel while
                // the stream connects.
                case 109:
                    if(loadingRadio != null) {
                        loadingRadio.setVisibility(View.VISIBLE);
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    updateMetaText(currentStation);

                    break;
                // 210 pulls stream metadata from the player: the title replaces the stream text
                // and the stream URL becomes the logo only when it ends in ".jpg" or ".png", so
                // "cover.png" loads but "cover.jpeg" is ignored.
                case 210:
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    String streamTitle = null;
                    if (getPlayer() != null) {
                        streamTitle = getPlayer().getMetaStreamTitle();
                        if (streamTitle != null) {
                            updateMetaText(streamTitle);
                        }
                        String streamIcon = getPlayer().getMetaStreamUrl();
                        if(streamIcon != null && !streamIcon.equals("")) {
                            if(streamIcon.endsWith(".jpg") || streamIcon.endsWith(".png"))
                                setPlayLogo(streamIcon);
                        }
                    }
                    break;
                case 104:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    stopVUMeterAnimation();
                    break;
                // 200 shows the dead_url notice when a context exists and then resets the button,
                // spinner and meter like a stop.
                case 200:
                    if(PlayerActivity.this.mContext != null) {
                        Utils.showInfo(PlayerActivity.this.mContext, R.string.dead_url);
                    }
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);

                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);

                    stopVUMeterAnimation();
                    break;
                case 102:
                case 103:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);

                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);

                    stopVUMeterAnimation();
                    break;
                case 112:
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                    if (loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);

                    stopVUMeterAnimation();
                    break;
                case 106:
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    break;
                // 110 does nothing more while the meter already runs; otherwise it shows the stop
                // icon and starts the meter only if the player is playing.
                case 110:
                    if(loadingRadio != null)
                        loadingRadio.setVisibility(View.GONE);

                    if (mVumeterRunning)
                        break;

                    if (getPlayer() != null) {
                        if (getPlayer().isPlaying()) {
                            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                            startVUMeterAnimation();
                        } else {
                            updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                        }
                    }

                    break;
                // 1000 comes from notifyRoom with the update bundle as "PAYLOAD"; while visible
                // the room's pending-message mark is removed, then handleCGM reloads the list if
                // the room matches.
                case 1000: {
                    Bundle b = msg.getData().getBundle("PAYLOAD");
                    if (!isPaused) {
                        mSettings.removeToRoomWithMessage(Room);
                    }
                    handleCGM(b);
                    break;
                }
                // 600 queues 7000 first, runs initControls and initPlayer at once, then queues
                // 601, so the order is ads, comment load, then the 9000 queued by the ad step.
                case 600: {
                    sendPrivateMessage(7000, null);
                    initControls();
                    initPlayer();
                    sendPrivateMessage(601, null);
                }
                break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    /**
     * Keeps the station map so a recreated activity reads it from the saved state before looking
     * at the intent extras.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("media", mRadio);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Returns when the layout has no adView; the show_ads resource hides the banner instead of
     * requesting an ad.
     */
    private void loadAds() {
        adView = (AdView) findViewById(R.id.adView);
        if (adView == null)
            return;
        boolean showAds = getResources().getBoolean(R.bool.show_ads);
        if (!showAds) {
            adView.setVisibility(View.GONE);
            return;

        } else {
            adView.setVisibility(View.VISIBLE);
        }


        AdRequest adRequest = getAdRequest();
        adView.loadAd(adRequest);

    }

    /**
     * Builds the interstitial only when show_ads is true and the settings allow it; the listener
     * shows the ad as soon as it loads, and load failures are ignored.
     */
    public void loadAdsInt() {

        boolean showAds = getResources().getBoolean(R.bool.show_ads);
        if (!showAds) {
            return;
        }
        if(mSettings.shouldShowInterstitialAds()) {
            String ID = getString(R.string.int_unit_id);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(ID);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                    .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
                    .addTestDevice("292D1A43DB6317064CF1B676F135657B")
                    .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                    .addTestDevice("E406694C7AEED495BDCFF094FF795213")
                    .build();

            interstitialAd.loadAd(adRequest);
        }

    }

    /**
     * Without a bound player this call only binds the service and plays nothing; with one, a
     * worker thread stops a playing stream or starts mRadio, so the player calls stay off the main
     * thread.
     */
    private synchronized void toggleStation() {
        if(getPlayer() == null)
            bindToPlaybackService();
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getPlayer().isPlaying())
                        Stop();
                    else
                        playRadio(mRadio);
                }
            }).start();
        }
    }

    /**
     * Looks up views and wires listeners; it runs from message 600 after setContentView, and which
     * views exist depends on the chat or non-chat layout, hence the null checks.
     */
    private void initControls() {
        viewUtils = new FeedViewUtils(this);
        resetAttachment(mDialogRootView);
        loadingFeed = (ProgressBar) findViewById(R.id.feed_progressbar);
        textViewBr = (TextView) findViewById(R.id.radioBr);
        textViewWoD = (TextView) findViewById(R.id.wordOftheDay);
        imageViewLogo = (ImageView) findViewById(R.id.radioLogo);

        buttonPlay = findViewById(R.id.btPlay);
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener( new OnDebouncedClickListener(){

                @Override
                public void onDebouncedClick(View v){
                    sendPrivateMessage(90, null);
                }

            });
        }
        buttonAddChat = (Button) findViewById(R.id.addChat);
        if (buttonAddChat != null) {
            buttonAddChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog();
                }
            });
        }
        loadingRadio = (ProgressBar) findViewById(R.id.progressBarLoading);
        if(loadingRadio != null) {

            loadingRadio.setVisibility(View.GONE);
        }

        imageViewVumeter = (ImageView) findViewById(R.id.vuMeter);

        // Later sets win: the description is replaced by the player's station name, and that by
        // the stream title when the player's URL equals this station's URL.
        if (currentStation != null && textViewTitle != null) {
            if(stationDescription != null){
                textViewTitle.setText(stationDescription);
            }
            if(getPlayer() != null && getPlayer().getCurrentStationName() != null) {
                textViewTitle.setText(getPlayer().getCurrentStationName());
            }
            if(currentStationUrl != null && getPlayer() != null && getPlayer().getMetaStreamTitle() != null && currentStationUrl.equals(getPlayer().getPlayedUrl())){
                textViewTitle.setText(getPlayer().getMetaStreamTitle());
            }
        }
        // The bitrate view is cleared because updateMetaText uses it for stream titles.
        if (currentBitrate != null && textViewBr != null) {
            textViewBr.setText("");
        }
        if (textViewWoD != null)
            textViewWoD.setText(Html.fromHtml("<b>" + getString(R.string.wod_title) + "</b> " + mSettings.getDefaultWordOfDay()));
        // The station logo loads first, then a ".jpg" or ".png" stream icon from the player
        // replaces it.
        if (imageViewLogo != null) {
            if (mLogoUrl != null && !mLogoUrl.equals("")) {
                setPlayLogo(mLogoUrl.trim());
            }
            if(getPlayer() != null) {
                String streamIcon = getPlayer().getMetaStreamUrl();
                if (streamIcon != null && !streamIcon.equals("")) {
                    if (streamIcon.endsWith(".jpg") || streamIcon.endsWith(".png"))
                        setPlayLogo(streamIcon);
                }
            }
        }

        // Trimmed before the collapsed header loads it; a station without an image passes null.
        if (mLogoUrl != null)
            mLogoUrl = mLogoUrl.trim();
        setPlayLogoCollapse(mLogoUrl);
        imageLoader.DisplayImage(mSettings.getMyAvatarUrl(), this, mAvatar, R.mipmap.avatar);

        // Only a tap on the right drawable of the message field opens the attachment picker.
        mMessageEdit = (CustomEditText) findViewById(R.id.editTextMessage);
        if(mMessageEdit != null)
            mMessageEdit.setDrawableClickListener(new DrawableClickListener() {
                @Override
                public void onClick(DrawablePosition target) {
                    Log.d(LOG_TAG, "target " + target.toString());
                    switch (target) {
                        case RIGHT:
                            attachFile();
                            break;
                        default:
                            break;
                    }

                }
            });

        // Sends when there is text or an attached file path; with no nickname it opens the
        // nickname dialog carrying the typed text instead.
        buttonSend = (Button) findViewById(R.id.buttonSend);
        if (buttonSend != null) {
            buttonSend.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if(mMessageEdit == null)
                        return;
                    String message = mMessageEdit.getText().toString().trim();
                    if (message.equals("") && (mAttachedFilePath == null || mAttachedFilePath.equals("")))
                        return;
                    String nickname = mSettings.getUserNickname();
                    if (nickname == null || nickname.equals("")) {
                        showNicknameDialog(message);
                        return;
                    }
                    postComment(message, mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
                }
            });
        }

        // Checks the player off the main thread and sends 100 when a stream is already running, so
        // reopening the screen shows the playing state.
        AsyncTask<String, String, String> resume = new AsyncTask<String,String,String>() {

            @Override
            protected String doInBackground(String... params) {
                if(getPlayer() == null)
                    return null;
                if(getPlayer().isPlaying()) {
                    sendPrivateMessage(100, null);
                }
                return null;
            }

        };
        resume.execute();

        // Both floating buttons open the message dialog only once a nickname exists; otherwise
        // they open the profile editor.
        mAddMessageButton = (FloatingActionButton) findViewById(R.id.addMessage);
        if(mAddMessageButton != null) {
            mAddMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickname = mSettings.getUserNickname();
                    if (nickname == null || nickname.equals("")) {
                        editProfile();
                        return;
                    }
                    showMessageDialog(mStationName, null);
                }
            });

        }

        mAddMessage2Button = (FloatingActionButton) findViewById(R.id.addMessage2);
        if(mAddMessage2Button != null) {
            mAddMessage2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickname = mSettings.getUserNickname();
                    if (nickname == null || nickname.equals("")) {
                        editProfile();
                        return;
                    }
                    showMessageDialog(mStationName, null);
                }
            });

        }

    }

    /**
     * Posts to the button so it can be called from worker threads such as the one Stop runs on;
     * the cast needs btPlay to be a FancyButton.
     */
    @Override
    public void updatePlayButton(final int resource) {
        if(buttonPlay != null) {
            buttonPlay.post(new Runnable() {
                public void run() {
                    ((FancyButton) buttonPlay).setIconResource(resource);
                }
            });
        }
    }

    /**
     * Finishes and relaunches with the same intent, so onCreate runs again and picks the layout
     * from the current chat setting.
     */
    public void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Saves the flipped chat flag before restarting so the new instance reads the new value.
     */
    private void shareToggleChat() {
        boolean chatEnabled = mSettings.isChatEnabled();
        mSettings.saveChatEnabled(!chatEnabled);
        restartActivity();
    }


    public static PlayerActivity getInstance() {
        return instance;
    }

    public String getRoom() {
        return Room;
    }

    public boolean isPaused() {
        return isPaused;
    }


    /**
     * Null rooms and other rooms are ignored; a match posts 1000 with the bundle to the handler of
     * the newest instance.
     */
    public void notifyRoom(String room, Bundle b) {
        if(room == null)
            return;
        if (room.equals(getRoom())) {
            Handler h = getInstance().getMessageHandler();
            Message msg = h.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("MSG_ID", 1000);
            data.putBundle("PAYLOAD", b);
            msg.setData(data);
            h.sendMessage(msg);
        }
    }


    /**
     * Detaches this handler from the player so it stops receiving state messages, and drops the
     * comment cache and the static instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null)
            mPlayer.unsetHandler(getMsgHandler());
        if (mCommentsListDb != null) {
            mCommentsListDb.clear();
            mCommentsListDb = null;
        }
        instance = null;
    }

    /**
     * Chooses the layout, sets up the toolbar, reads the station and starts the playback chain;
     * everything after depends on mRadio being found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();
        // Chat-on and chat-off use different layouts, which is why toggling chat restarts the
        // activity.
        if (mSettings.isChatEnabled()) {
            setContentView(R.layout.activity_player3);
        } else {
            setContentView(R.layout.activity_player);
        }

        mPlayerLinearLayout = findViewById(R.id.appbar);
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The title view is searched inside the toolbar first, then in the whole layout.
        TextView textViewToolbarTitle  = (TextView)toolbar.findViewById(R.id.toolbar_title);
        if(textViewToolbarTitle == null)
            textViewToolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);

        // The comment cache is only created when missing, so lists survive between instances until
        // onDestroy clears it.
        if(mCommentsListDb == null)
            mCommentsListDb = new HashMap<String , List<Map<String, String>>>();
        instance = PlayerActivity.this;
        mContext = this;

        isPaused = false;

        // Saved state wins over intent extras when the activity is recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("media"))
                mRadio = (HashMap<String, String>) savedInstanceState.getSerializable("media");

        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("media"))
                    mRadio = (HashMap<String, String>) extras.getSerializable("media");
            }

        }
        if(mSettings.isChatEnabled())
            initRecycleList();

        mPicasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(
                        APIClient.getUnsafeOkHttpClient()))
                .build();

        // Without a station map the activity finishes.
        if (mRadio != null) {
            currentStation = mRadio.get("name");
            mStationName = mRadio.get("name");
            currentBitrate = mRadio.get("br");
            currentHits = mRadio.get("hits");
            currentCode = mRadio.get("country");
            mCode = mRadio.get("country");
            stationDescription = mRadio.get("description");
            mLogoUrl = mRadio.get("image");

            if (mLogoUrl != null && !mLogoUrl.contains("http://") && !mLogoUrl.contains("https://")) {
                mLogoUrl = "http://media.example/img/radio_icon/" + mLogoUrl;
            }
            currentStationLogo = mLogoUrl;
            currentStationUrl = mRadio.get("url");
        } else {
            finish();
        }

        mDBKey = currentStation + "" + currentStationUrl;

        // Reuses the cached list so comments appear before the network reload finishes.
        if (mCommentsListDb.containsKey(mDBKey)) {
            mCommentsList = mCommentsListDb.get(mDBKey);
        }

        if (textViewToolbarTitle != null) {
            textViewToolbarTitle.setText(Html.fromHtml(mStationName));
        }


        // Marks this station as the open chat room and clears its pending-message mark.
        Room = mStationName;
        mSettings.removeToRoomWithMessage(Room);


        // Sends analytics, queues the startup message 600, binds the playback service if needed
        // and starts the play notification service.
        sendAnalytics();
        sendInitPlaySignal();
        if (getPlayer() == null) {
            bindToPlaybackService();
        }
        startPlayNotificationService();

    }

    /**
     * Screen name has the form "Player/<code>/<name>"; a missing country code is written as
     * "null".
     */
    private void sendAnalytics() {

        Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(
                GoogleAnalyticsApp.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Player" + "/" + currentCode + "/" + mStationName);

        HashMap<String,String> map = new HashMap<String, String>();
        map.put("ACTIVITY", "Player");
        map.put("CODE", currentCode);
        t.enableAutoActivityTracking(true);
        t.send(map);

    }

    /**
     * Only called when chat is on, so mCommentsListLayout stays null with chat off, which the
     * comment code checks for.
     */
    private void initRecycleList() {
        loadRecycleList = true;
        mCommentsListLayout = (RecyclerView) findViewById(R.id.CommentsList);
        MarginDecoration marginDecoration = new MarginDecoration(this);
        mCommentsListLayout.addItemDecoration(marginDecoration);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mCommentsListLayout.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCommentsListLayout.setLayoutManager(mLayoutManager);

    }

    /**
     * The flag is cleared before super.onResume so the resume steps already see the screen as
     * visible.
     */
    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Looks up the users badge and the chat badge action views; taps on the users badge do
     * nothing, while taps on the chat badge text or icon send 602 to toggle chat.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player_menu, menu);

        mCommentMenuIitem = menu.findItem(R.id.menu_users_list);
        if (mCommentMenuIitem != null) {
            mBadgeLayout = (RelativeLayout)MenuItemCompat.getActionView(mCommentMenuIitem);
            if (mBadgeLayout != null) {

                mUsersBadgeTV = (TextView) mBadgeLayout.findViewById(R.id.action_textview);
                mUsersBadgeTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                ImageView imageViewIcon = (ImageView) mBadgeLayout.findViewById(R.id.action_imageview);
                imageViewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        mChatMenuIitem = menu.findItem(R.id.action_toggle_comment);
        if (mChatMenuIitem != null) {
            mChatBadgeLayout = (RelativeLayout)MenuItemCompat.getActionView(mChatMenuIitem);
            if (mChatBadgeLayout != null) {

                mMessagesBadgeTV = (TextView) mChatBadgeLayout.findViewById(R.id.action_textview);
                mMessagesBadgeTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View v) {
                        sendPrivateMessage(602, null);
                    }
                });
            }
            ImageView imageViewIcon = (ImageView) mChatBadgeLayout.findViewById(R.id.action_imageview);
            imageViewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    sendPrivateMessage(602, null);
                }
            });
        }

        return true;
    }

    /**
     * Shows remove-favorite or add-favorite from the settings' favorites, and the ban icon while
     * chat is on so the tap reads as turning chat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mFavMenuIitem = menu.findItem(R.id.action_add_favorite);
        if (mFavMenuIitem != null) {
            if (mSettings.inFavorites(mRadio))
                mFavMenuIitem.setIcon(R.drawable.del_favorite);
            else
                mFavMenuIitem.setIcon(R.drawable.add_favorite);

        }


        mChatMenuIitem = menu.findItem(R.id.action_toggle_comment);
        if (mChatMenuIitem != null) {
            if (mSettings.isChatEnabled()) {
                if(mChatBadgeLayout != null) {
                    ImageView imageViewIcon = (ImageView) mChatBadgeLayout.findViewById(R.id.action_imageview);
                    imageViewIcon.setImageResource(R.mipmap.ic_action_dialog_ban);
                }
            } else {
                if(mChatBadgeLayout != null) {
                    ImageView imageViewIcon = (ImageView) mChatBadgeLayout.findViewById(R.id.action_imageview);
                    imageViewIcon.setImageResource(R.mipmap.ic_action_dialog);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes popup submenu items through onOptionsItemSelected so both menus share one switch.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            PlayerActivity.this.onOptionsItemSelected(menuItem);
            return true;
        }
    };

    private void submenu(View v){
        viewUtils.showSectionMenu(v, R.menu.player_submenu, subMenuItemListener);
    }

    /**
     * super is called first, and the method then returns false for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettings();
                break;
            case R.id.action_toggle_comment:
                sendPrivateMessage(602, null);
                break;
            case R.id.action_add_favorite: {
                toggleFavorites();
                break;
            }
            case R.id.action_share:
                share(currentStationUrl);
                break;
            case R.id.action_set_alarm:
                showAlarmDialog(mRadio, currentCode, currentStationLogo, false);
                break;
            case R.id.action_profile:
                editProfile();
                break;
            case R.id.action_add_comment:
                showCommentDialog();
                break;
            case R.id.action_submenu:
                submenu(findViewById(R.id.action_submenu));
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return false;
    }



    /**
     * Queues 600, which starts the ordered startup steps in the handler.
     */
    private void sendInitPlaySignal() {
        sendPrivateMessage(600, null);
    }

    /**
     * The handler was created on the main thread, so calling this from a worker thread still runs
     * the matching case on the main thread.
     */
    @Override
    public void sendPrivateMessage(int msg, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", msg);
        if (data != null)
            bundle.putString("PAYLOAD", data);
        Message message = msgHandler.obtainMessage();
        message.setData(bundle);
        msgHandler.sendMessage(message);
    }

    /**
     * A saved word of the day is shown at once and no fetch is made; otherwise the feed is read
     * and its first entry's "description" becomes the word.
     */
    @SuppressLint("NewApi")
    private void readWordOfTheDay(boolean chat_enable) {

        String lastWod = mSettings.getLastWod();
        if(lastWod != null && !lastWod.equals("")) {

            textViewWoD = (TextView) findViewById(R.id.wordOftheDay);
            textViewWoD.setTextAppearance(this, (R.style.WODTextView));
            textViewWoD.setVisibility(View.VISIBLE);
            textViewWoD.setText(Html.fromHtml("<b>" + getString(R.string.wod_title) + "</b> " + lastWod));
            return;
        }

        // The first entry's description is shown only when chat is off, but it is always saved as
        // both the last and the default word.
        AsyncTask<String, String, String> WOD = new AsyncTask<String, String, String>() {
            List<Map<String, String>> mWodList;

            @Override
            protected String doInBackground(String... params) {
                FeedReader feedRead = new FeedReader(mContext);
                mWodList = feedRead.read(mSettings.getWordOfDayUrl(), null, null);
                return null;
            }

            @Override
            protected void onPostExecute(String file_url) {
                if (mWodList != null && !mWodList.isEmpty()) {
                    Map<String, String> m = mWodList.get(0);
                    if (m != null) {
                        if (m.containsKey("description")) {
                            String wod = m.get("description");
                            if (!chat_enable) {

                                if (textViewWoD != null) {
                                    textViewWoD.setText(Html.fromHtml("<b>" + getString(R.string.wod_title) + "</b> " + wod));
                                }
                            }
                            if (mSettings != null){
                                mSettings.setLastWod(wod);
                                mSettings.setDefaultWordOfDay(wod);
                            }

                        }
                    }
                }
                super.onPostExecute(file_url);
            }
        };

        // Runs on the thread pool executor on API 11 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            WOD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            WOD.execute();

    }

    /**
     * Flips the station's favorite state, re-reads it to pick the icon, then sends 700 to the
     * front of the FragmentsController queue.
     */
    private void toggleFavorites() {
        if (mSettings.inFavorites(mRadio)) {
            mSettings.removeFromFavoriteNew(mRadio);
        } else {
            mSettings.addToFavoriteNew(mRadio);
        }
        boolean inFavorite = mSettings.inFavorites(mRadio);
        if (mFavMenuIitem != null) {
            if (inFavorite)
                mFavMenuIitem.setIcon(R.drawable.del_favorite);
            else
                mFavMenuIitem.setIcon(R.drawable.add_favorite);

        }

        if (FragmentsController.instance != null) {
            Handler h = FragmentsController.instance.getMessageHandler();
            Message msg = h.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("MSG_ID", 700);
            msg.setData(data);
            h.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * On a worker thread: a playing player supplies the current title and URL and 100 is sent; an
     * idle player is only primed with this station's title, logo and URL.
     */
    private void initPlayer() {
        Thread checkState = new Thread() {
            @Override
            public void run() {
                if (getPlayer() != null) {
                    if (getPlayer().isPlaying()) {
                        currentStation = getPlayer().getCurrentTitle();
                        currentStationUrl = getPlayer().getPlayedUrl();
                        sendPrivateMessage(100, null);
                    } else {
                        // Title joins name and description, for example "Radio X" and "Jazz" give
                        // "Radio X - Jazz"; an empty description leaves just the name.
                        String title = currentStation;
                        if (stationDescription != null && stationDescription.length() > 0)
                            title += " - " + stationDescription;
                        getPlayer().setCurrentTitle(title);
                        getPlayer().setCurrentStationLogo(currentStationLogo);
                        getPlayer().setStationUrl(currentStationUrl);
                    }
                }

            }
        };
        checkState.start();
    }

    /**
     * Resets the button and spinner through posted runnables, so it can run on the toggleStation
     * worker thread, and asks the player to stop.
     */
    public void Stop() {
        updatePlayButton(R.mipmap.ic_action_playback_play_white);
        if(loadingRadio != null) {
            loadingRadio.post(new Runnable() {
                public void run() {
                    loadingRadio.setVisibility(View.INVISIBLE);
                }
            });
        }
        if(getPlayer() != null)
            getPlayer().sendStopSignal();
    }

    /**
     * A null map is ignored; an image URL that already has a scheme leaves mLogoUrl unchanged, so
     * currentStationLogo takes whatever mLogoUrl already holds.
     */
    private void playRadio(HashMap<String, String> radio) {
        if(radio == null)
            return;
        currentStation = radio.get("name");
        currentBitrate = radio.get("br");
        stationDescription = radio.get("description");
        String logo = radio.get("image");
        if (logo != null && !logo.contains("http://") && !logo.contains("https://")) {
            mLogoUrl = "http://media.example/img/radio_icon/" + radio.get("image");
        }
        currentStationLogo = mLogoUrl;
        currentStationUrl = radio.get("url");
        listen(currentStationUrl);

    }

    protected void listen(final String aUrl) {
        if(aUrl == null)
            return;
        if(aUrl.equals(""))
            return;
        if(aUrl.equals("http://"))
            return;
        if(aUrl.equals("http:/"))
            return;
        if(aUrl.equals("http:"))
            return;
        if(aUrl.equals("http"))
            return;
        if(getPlayer() == null)
            return;
        // The same URL already playing is left alone; a different one is stopped before the new
        // one starts.
        if (getPlayer().isPlaying()) {
            if (getPlayer().getPlayedUrl().contentEquals(aUrl))
                return;
            getPlayer().sendStopSignal();
        }
        // Title built as in initPlayer, shared with FragmentsController and the player before the
        // play signal.
        String title = currentStation;
        if (stationDescription != null && stationDescription.length() > 0)
            title += " - " + stationDescription;

        if(getPlayer() != null) {
            Log.d(LOG_TAG, "listen ");
            if(FragmentsController.instance != null)
                FragmentsController.instance.setStationTitle(title);
            getPlayer().setCurrentTitle(title);
            getPlayer().setCurrentStationName(currentStation);
            getPlayer().setCurrentStationLogo(currentStationLogo);
            getPlayer().sendPlaySignal(aUrl);


            // The hit counter for this URL is updated on a background task, apart from starting
            // playback.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... argv) {
                    mSettings.incrementHits(aUrl);
                    return null;
                }
            }.execute(null, null, null);

        }
    }

    /**
     * Posts to the view so worker threads can call it; null or empty text clears the view, and
     * other text is read as HTML.
     */
    private void updateMetaText(final String text) {
        if(textViewBr != null) {
            textViewBr.post(new Runnable() {
                public void run() {

                    String txtToDisplay = "";
                    if(text !=null && !text.equals("")) {
                        txtToDisplay += text;
                    }
                    textViewBr.setText(Html.fromHtml(txtToDisplay));
                    Log.d(LOG_TAG, "StreamTitle: " + text);
                }
            });
        }
    }

    View.OnClickListener mAvatarlistener = new View.OnClickListener() {
        public void onClick(View v) {
            editProfile();
        }
    };

    /**
     * A String tag opens the user's own profile and a UserComment tag opens that user's profile;
     * any other tag does nothing.
     */
    View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
        public void onClick(View view){
            if(view.getTag() instanceof String){
                loadMyUserProfile();
            }
            if(view.getTag() instanceof UserComment){
                UserComment otherUser = (UserComment)view.getTag();
                loadUserProfile(otherUser);
            }
        }
    };

    public Handler getMessageHandler() {
        return msgHandler;
    }

    /**
     * Sends with what set to msgID; msgHandler's switch reads "MSG_ID" from the bundle, so the
     * bundle must carry that key to reach a case.
     */
    @Override
    protected void handleMessage(int msgID, Bundle data) {
        Message msg = msgHandler.obtainMessage();
        msg.what = msgID;
        msg.setData(data);
        msgHandler.sendMessage(msg);
    }




    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }

    /**
     * Loads the logo with a reflection effect into the collapsed header; on success the blurred
     * background loads from the mLogoUrl field, not from the parameter.
     */
    private void setPlayLogoCollapse(String logo) {
        ImageView imageLogo = (ImageView) findViewById(R.id.imageLogoCol);
        if (imageLogo != null) {
                ReflectionTransform transform = new ReflectionTransform();
                ImageHandler.getSharedInstance(this).load(logo).transform(transform).into(imageLogo, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        setPlayBlurLogoCollapse(mLogoUrl);
                    }

                    @Override
                    public void onError() {

                    }
                });

        }
    }

    /**
     * Blurs the loaded logo with radius 60 and sets it as the app bar background; failures only
     * log.
     */
    private void setPlayBlurLogoCollapse(final String logo) {


        ImageHandler.getSharedInstance(this)
                .load(logo)
                .into(new Target() {
                    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        BlurTransform blurTransform = new BlurTransform(mContext, 60);
                        bitmap = blurTransform.transform(bitmap,false);

                        mPlayerLinearLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

                    }

                    @Override public void onBitmapFailed(Drawable errorDrawable) {
                        Log.d("TAG", "FAILED");
                    }

                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Log.d("TAG", "Prepare Load");
                    }
                });
    }

    /**
     * Any exception from starting the load is ignored, leaving the current logo.
     */
    private void setPlayLogo(String logo) {


        try {

            ImageHandler.getSharedInstance(this)
                    .load(logo)
                    .into(imageViewLogo);

        } catch (Exception e) {

        }
    }

    /**
     * Skipped while the meter runs; the animation drawable is set as the background, started, and
     * the spinner hidden.
     */
    @Override
    public void startVUMeterAnimation() {

        if (imageViewVumeter != null && !mVumeterRunning) {
            imageViewVumeter.post(new Runnable() {
                public void run() {
                    imageViewVumeter.setVisibility(View.VISIBLE);
                    imageViewVumeter.setBackgroundResource(R.drawable.playeractivity_vumeter);
                    mVuMeterAnimation = (AnimationDrawable) imageViewVumeter.getBackground();
                    mVuMeterAnimation.start();
                    mVumeterRunning = true;
                    if(loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * Always posts, even when stopped, and also resets the play icon.
     */
    @Override
    public void stopVUMeterAnimation() {

        if (imageViewVumeter == null)
            return;

        imageViewVumeter.post(new Runnable() {
            public void run() {
                imageViewVumeter.setVisibility(View.GONE);
                mVumeterRunning = false;
                if (mVuMeterAnimation != null)
                    mVuMeterAnimation.stop();
                updatePlayButton(R.mipmap.ic_action_playback_play_white);
            }
        });
    }

    /**
     * Reloads only when the bundle's "ROOM" equals this station; the list is cleared first so
     * stale rows are not kept.
     */
    public void handleCGM(Bundle b) {

        if (b == null)
            return;
        String room = b.getString("ROOM");
        if (room != null) {
            if (room.equals(mStationName)) {

                if(mCommentsList != null)
                    mCommentsList.clear();

                loadCommentsNew(false);

            }

        }

    }

    /**
     * Each list-state helper returns early when progressBar1 is missing; this one shows the
     * loading text.
     */
    private void showLoadingList() {

        ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
        if (pg == null)
            return;
        pg.setVisibility(View.VISIBLE);

        TextView tv = (TextView) findViewById(R.id.empty);
        tv.setText(getString(R.string.loading_messages));
        tv.setVisibility(View.VISIBLE);
        View loadingBox = findViewById(R.id.loadingBox);
        if (loadingBox != null)
            loadingBox.setVisibility(View.VISIBLE);
    }

    private void hideLoadingList() {

        ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
        if (pg == null)
            return;
        pg.setVisibility(View.GONE);

        // Hide the no comments message
        TextView tv = (TextView) findViewById(R.id.empty);
        tv.setVisibility(View.GONE);
        View loadingBox = findViewById(R.id.loadingBox);
        if (loadingBox != null)
            loadingBox.setVisibility(View.GONE);
    }

    /**
     * Shows the no-comment text and the second add-message button.
     */
    private void showEmptyList() {

        ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
        if (pg == null)
            return;
        pg.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.empty);
        tv.setText(getString(R.string.no_comment));
        tv.setVisibility(View.VISIBLE);
        View loadingBox = findViewById(R.id.loadingBox);
        if (loadingBox != null)
            loadingBox.setVisibility(View.VISIBLE);

        if(mAddMessage2Button != null)
            mAddMessage2Button.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading box and spinner and resets the empty text without hiding it.
     */
    private void hideEmptyList() {
        ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
        if (pg == null)
            return;
        pg.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.empty);
        tv.setText(getString(R.string.no_comment));

        View loadingBox = findViewById(R.id.loadingBox);
        if (loadingBox != null)
            loadingBox.setVisibility(View.GONE);
    }

    /**
     * Returns null for a null or empty list, so a caller can end up setting a null adapter.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> commentsList) {

        if (commentsList == null || commentsList.isEmpty())
            return null;
        return new CommentRecyclerAdapter(this, commentsList, mOtherAvatarlistener, mOtherAvatarlistener);
    }

    /**
     * Needs a country code and station name, else nothing loads; with chat off it also requests
     * the word of the day.
     */
    private void loadCommentsNew(final boolean shouldUpdateWOD) {

        if (mCode == null || mCode.equals(""))
            return;
        if (mStationName == null || mStationName.equals(""))
            return;

        if(!mSettings.isChatEnabled())
            readWordOfTheDay(false);

        // Works like an AsyncTask on a plain thread: onPreExecute is posted to the UI thread, the
        // network call runs on this thread, and onPostExecute is posted after it.
        Thread loadComments = new Thread() {

            Map<?, ?> mResp;

            public void showEmptyComment() {

              if(!mSettings.isChatEnabled())
                return;
                showEmptyList();

            }

            public void doInBackground() {
                String email = mSettings.getUserEmail();
                mResp = mFeedMan.pullComments(mCode, mStationName, email);
            }

            public void onPreExecute() {

                showLoadingList();
            }

            public void onPostExecute() {
                if(PlayerActivity.this == null)
                    return;

                hideLoadingList();

                // With no response a cached list is kept; with none cached a single row with an
                // empty key and value is added so the adapter has a row to show.
                if (mResp == null || mResp.isEmpty()) {
                    if (mCommentsList == null || mCommentsList.isEmpty()) {
                        mCommentsList = new ArrayList<Map<String, String>>();
                        Map<String, String> mapEmpty = new HashMap<String, String>();
                        mapEmpty.put("", "");
                        mCommentsList.add(mapEmpty);
                    } else {
                        hideEmptyList();
                    }
                    if (mCommentRAdapter == null) {
                        mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                        if (mCommentsListLayout != null)
                            mCommentsListLayout.setAdapter(mCommentRAdapter);
                    } else {
                        ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                    }
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        mCommentRAdapter.notifyDataSetChanged();
                        if (mCommentsListLayout != null) {
                            mCommentsListLayout.scrollToPosition(1);
                        }
                    }

                    return;
                }

                // Counters may arrive as String or as Double; a Double such as 12.0 is stored as
                // "12".
                String strComments = null;
                if (mResp.containsKey("COMMENTS_COUNTER")) {
                    try {
                        strComments = (String) mResp.get("COMMENTS_COUNTER");
                        mImpressions = strComments;
                    } catch (ClassCastException e) {
                        Double d = (Double) mResp.get("COMMENTS_COUNTER");
                        mImpressions = "" + d.intValue();
                    }
                }
                if (mResp.containsKey("ROOM_COUNTER")) {
                    try {
                        strComments = (String) mResp.get("ROOM_COUNTER");
                        mUsers = strComments;
                    } catch (ClassCastException e) {
                        Double d = (Double) mResp.get("ROOM_COUNTER");
                        mUsers = "" + d.intValue();
                    }
                    // Badges show "+99" above 99, so 150 shows "+99", and show non-numeric text as
                    // it is; the messages badge is only updated when ROOM_COUNTER is present.
                    if (mUsersBadgeTV != null) {
                        try {
                            int nCount = Integer.parseInt(mUsers);
                            if (nCount > 99) {
                                mUsersBadgeTV.setText("+99");
                            } else {
                                mUsersBadgeTV.setText(mUsers);
                            }
                        } catch (NumberFormatException nfe) {
                            mUsersBadgeTV.setText(mUsers);
                        }
                        mUsersBadgeTV.setVisibility(View.VISIBLE);
                    }
                    if (mMessagesBadgeTV != null) {
                        try {
                            int nCount = Integer.parseInt(mImpressions);
                            if (nCount > 99) {
                                mMessagesBadgeTV.setText("+99");
                            } else {
                                mMessagesBadgeTV.setText(mImpressions);
                            }
                        } catch (NumberFormatException nfe) {
                            mMessagesBadgeTV.setText(mImpressions);
                        }
                        mMessagesBadgeTV.setVisibility(View.VISIBLE);
                    }
                }

                // An empty server list is replaced by the one-row placeholder, and the new list is
                // cached under mDBKey.
                if (mResp.containsKey("COMMENTS")) {
                    try {
                        List<Map<String, String>> commentsList = (List<Map<String, String>>) mResp.get("COMMENTS");
                        if (commentsList == null || commentsList.isEmpty()) {
                            commentsList = new ArrayList<Map<String, String>>();
                            Map<String, String> mapEmpty = new HashMap<String, String>();
                            mapEmpty.put("", "");
                            commentsList.add(mapEmpty);
                        }
                        if (commentsList == null || commentsList.isEmpty()) {
                            showEmptyComment();
                            return;
                        }
                        hideEmptyList();
                        mCommentsList = Collections.synchronizedList(commentsList);

                        if (mCommentsListDb != null) {
                            mCommentsListDb.put(mDBKey, mCommentsList);
                        }
                        if (mCommentRAdapter == null) {
                            mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                            if (mCommentsListLayout != null)
                                mCommentsListLayout.setAdapter(mCommentRAdapter);
                        } else {
                            ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                        }
                        // Notifies and scrolls to the top only on the main looper.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            mCommentRAdapter.notifyDataSetChanged();
                            if (mCommentsListLayout != null) {
                                mCommentsListLayout.scrollToPosition(0);
                            }
                        }
                    } catch (ClassCastException e) {
                        showEmptyComment();
                    }
                } else {
                    showEmptyComment();
                }
                // A server nickname is adopted only when none is stored locally.
                if (mResp.containsKey("NICKNAME")) {
                    String nickname = mSettings.getUserNickname();
                    if (nickname == null || nickname.equals("")) {
                        String nick_name = (String) mResp.get("NICKNAME");
                        if (nick_name != null && !nick_name.equals(""))
                            mSettings.setUserNickname(nick_name);
                    }
                }

            }

            // runOnUiThread posts from this thread, so the network call can start before the
            // loading view appears; the result handler always runs on the UI thread.
            @Override
            public void run() {
                isFirstCommentLoad = true;

                PlayerActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onPreExecute();
                    }

                });
                doInBackground();
                PlayerActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onPostExecute();
                    }

                });

            }

        };
        loadComments.start();
    }

    /**
     * Shared by the nickname and comment dialogs; opening one replaces the reference to the other.
     */
    private Dialog mCommentDialog;

    /**
     * Posts the message typed in the main field once a nickname is known, and saves that nickname
     * first.
     */
    private void showNicknameDialog(final String message) {

        mCommentDialog = new Dialog(this);

        mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommentDialog.setContentView(R.layout.nickname_dialog);
        mCommentDialog.setTitle(getString(R.string.enter_nickname));
        mCommentDialog.setCancelable(true);
        TextView tvTitle = (TextView) mCommentDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(getString(R.string.edit_comment));

        mNicknameEdit = (EditText) mCommentDialog.findViewById(R.id.editTextNickname);
        String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals(""))
            mNicknameEdit.setVisibility(View.VISIBLE);
        ((Button) mCommentDialog.findViewById(R.id.buttonSend)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String name = mSettings.getUserNickname();
                if (name == null || name.equals(""))
                    name = mNicknameEdit.getText().toString();
                mComment = message;
                // && binds tighter than ||, so the error shows when the message is "" or the name
                // is ""; a null message with a valid name passes.
                if (mComment != null && mComment.equals("") || name != null && name.equals("")) {
                    Utils.showInfo(PlayerActivity.this,
                            getString(R.string.missing_entry));
                    return;
                }
                mSettings.setUserNickname(name);
                postComment(mComment, mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
                mCommentDialog.dismiss();

            }
        });

        ((Button) mCommentDialog.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCommentDialog.dismiss();
            }
        });
        mCommentDialog.show();
    }

    //Will show the custom Dialog
    private void showCommentDialog() {

        // Same flow as the nickname dialog, but the comment text comes from the dialog's own
        // field.
        mCommentDialog = new Dialog(this);

        mCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommentDialog.setContentView(R.layout.comment_dialog);
        mCommentDialog.setTitle(getString(R.string.edit_comment));
        mCommentDialog.setCancelable(true);
        TextView tvTitle = (TextView) mCommentDialog.findViewById(R.id.dialog_title);
        tvTitle.setText(getString(R.string.edit_comment));

        mNicknameEdit = (EditText) mCommentDialog.findViewById(R.id.editTextNickname);
        String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals(""))
            mNicknameEdit.setVisibility(View.VISIBLE);
        ((Button) mCommentDialog.findViewById(R.id.buttonSend)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String name = mSettings.getUserNickname();
                if (name == null || name.equals(""))
                    name = mNicknameEdit.getText().toString();
                mCommentEdit = (EditText) mCommentDialog.findViewById(R.id.editTextComment);
                mComment = mCommentEdit.getText().toString();
                if (mComment != null && mComment.equals("") || name != null && name.equals("")) {
                    Utils.showInfo(PlayerActivity.this,
                            getString(R.string.missing_entry));
                    return;
                }
                mSettings.setUserNickname(name);
                postComment(mComment, mStationName, mAttachedFileName, mAttachedFilePath, mAttachedFileType, null);
                mCommentDialog.dismiss();

            }
        });

        ((Button) mCommentDialog.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCommentDialog.dismiss();
            }
        });
        mCommentDialog.show();
    }

    /**
     * Returns for a null message, and for an empty one only when no file name is attached; "" with
     * "a.jpg" still posts.
     */
    @Override
    @SuppressLint("NewApi")
    protected void postComment(final String message, final String article, final String mAttachedFileName, final String mAttachedFilePath, final String mAttachedFileType, final String mVideoThumb) {

        if (message == null || message.equals("") && (mAttachedFileName == null || mAttachedFileName.equals("")))
            return;

        hideEmptyList();

        Map<String, String> media = new HashMap<String, String>();
        // The message is escaped before it is queued or shown; media fields are added only when
        // name, path and type are all non-empty, while the video thumb may be null.
        String escapedMessage = StringHelper.escapeSQL(message);
        if (mAttachedFileName != null && !mAttachedFileName.equals("") && mAttachedFilePath != null && !mAttachedFilePath.equals("") && mAttachedFileType != null && !mAttachedFileType.equals("")) {
            media.put("media_filename", mAttachedFileName);
            media.put("media_filepath", mAttachedFilePath);
            media.put("media_filetype", mAttachedFileType);
            media.put("media_videothumb", mVideoThumb);
        }
        // Without a stored email or nickname the post stops here, after the empty-list view was
        // already hidden.
        String email = mSettings.getUserEmail();
        String name = mSettings.getUserNickname();
        if (email == null || email.equals(""))
            return;
        if (name == null || name.equals(""))
            return;

        // The comment is always posted to the current station's room
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new PostCommentAsync(email, name, mCode, mStationName, escapedMessage, media).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new PostCommentAsync(email, name, mCode, mStationName, escapedMessage, media).execute();

    }

    /**
     * Posts one comment: a pending row is shown first, the server call runs in the background, and
     * the server's list replaces the local one on "OK".
     */
    private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {

        String mPEmail;
        String mPName;
        String mPChannel;
        String mPArticle;
        String mPComment;
        Map<String, String> mPMedia;
        HashMap<String, Object> mResp;

        public PostCommentAsync(final String email, final String name, final String channel, final String article, final String comment, Map<String, String> media) {
            mPEmail = email;
            mPName = name;
            mPChannel = channel;
            mPArticle = article;
            mPComment = comment;
            mPMedia = media;

        }

        /**
         * The pending row carries "loading" and a local "yyyy-MM-dd HH:mm:ss" timestamp; with no
         * nickname a progress dialog shows instead of the row.
         */
        @Override
        protected void onPreExecute() {
            Map<String, String> pendingComment = new HashMap<String, String>();

            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String todaysDate = sdf.format(now);

            pendingComment.put("comment", mPComment);
            pendingComment.put("name", mPName);
            pendingComment.put("channel", "radio");
            pendingComment.put("code", mPChannel);
            pendingComment.put("article", mPArticle);

            pendingComment.put("loading", "loading");
            pendingComment.put("created", todaysDate);
            pendingComment.put("avatar", mSettings.getMyAvatarUrl());
            String nickname = mSettings.getUserNickname();
            if (nickname == null || nickname.equals("")) {
                Utils.showProgessDialog(PlayerActivity.this, "", getString(R.string.please_wait), true);

            } else {
                // Inserted at index 0 so the newest comment is first; the adapter is created here
                // if none exists.
                mCommentsList.add(0, pendingComment);
                if (mCommentRAdapter == null) {
                    mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                    if (mCommentsListLayout != null)
                        mCommentsListLayout.setAdapter(mCommentRAdapter);
                }
                mCommentRAdapter.notifyDataSetChanged();

            }
            super.onPreExecute();
        }

        /**
         * Always hides the progress dialog and clears the message field; on "OK" a non-empty
         * COMMENTS list is cached and shown.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            Utils.hideProgessDialog();
            // Clear the edit text
            if (mMessageEdit != null)
                mMessageEdit.setText("");

            if (mResp != null && !mResp.isEmpty() && mResp.containsKey("RESP")) {
                String resp = (String) mResp.get("RESP");
                if (resp != null && resp.equals("OK")) {
                    if (mResp.containsKey("COMMENTS")) {
                        try {
                            List<Map<String, String>> commentsList = (List<Map<String, String>>) mResp.get("COMMENTS");
                            if (commentsList != null && !commentsList.isEmpty()) {
                                mCommentsList = Collections.synchronizedList(commentsList);
                                if (mCommentsListDb == null)
                                    mCommentsListDb = new HashMap<String, List<Map<String, String>>>();
                                mCommentsListDb.put(mDBKey, mCommentsList);
                                if (mCommentRAdapter == null) {
                                    mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                                    if (mCommentsListLayout != null)
                                        mCommentsListLayout.setAdapter(mCommentRAdapter);
                                } else {
                                    ((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
                                }
                                mCommentRAdapter.notifyDataSetChanged();
                                if (mCommentsListLayout != null)
                                    mCommentsListLayout.scrollToPosition(1);
                            }
                        } catch (ClassCastException e) {
                        }
                    }

                } else {
                    // Any other response clears the stored nickname and shows the server's MSG
                    // text, so the next send asks for a nickname again.
                    if (mResp.containsKey("MSG")) {
                        try {
                            mSettings.setUserNickname("");
                            String msg = (String) mResp.get("MSG");
                            if(msg != null)
                                Utils.showInfo(PlayerActivity.this, msg);
                        } catch (ClassCastException e) {
                        }
                    }
                }
            }
            // The attachment is reset whether or not the post succeeded.
            resetAttachment(mDialogRootView);
            loadCount++;
            super.onPostExecute(integer);
        }

        /**
         * Runs on the worker thread; the response is kept in mResp for onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... params) {

            mResp = mFeedMan.postComment(mPChannel, mPEmail, mPName, mPArticle, mPComment, mPMedia, null);

            return null;
        }

    }

}
