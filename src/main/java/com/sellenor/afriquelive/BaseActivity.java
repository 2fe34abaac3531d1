/*
 * Shared base for the app's screens. It binds to or picks up the running PlaybackService, gives it
 * the subclass's Handler, and turns the player's numeric status ids into play-button, title and
 * logo updates. Worker threads call FeedManager for tokens, version checks, trends, comment counts
 * and comment posts, and store the results through Settings. When views must change, they switch
 * back with runOnUiThread. Three static fields hold pending invitation, update and notification
 * state across screens until a show method consumes and clears it. The account picker and file
 * attachment return through onActivityResult, which fills the email or the attachment fields that
 * the message dialog later sends.
 */
package com.sellenor.afriquelive;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedTaggingService;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.services.PurgeService;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.BlurTransform;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: the player binding, the services, the sign-in and account results,
 * trends, comments and the common dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; the values must stay distinct so onActivityResult
     * can tell the results apart.
     */
    public static final int RC_SIGN_IN = 123;
    public static final int RC_ACCOUNT_PICKER = 22;
    private static final int RC_ATTACH_FILE = 124;

    /**
     * Static, so every screen of every subclass shares one reference. It is set by the service
     * connection or PlaybackService.getInstance() and cleared on disconnect and in endApplication.
     */
    public static PlaybackService mPlayer;

    protected String mCode;
    protected String mCountryCode;
    protected String mRegCode;
    protected String mSearch;
    protected FeedManager mFeedMan;
    protected List<HashMap<String, Object>> mFragmentList;
    protected ImageView mAvatarImageView;
    protected ImageView mHeaderBG;
    protected TextView mProfileName;
    protected TextView mTrendCountry;
    protected String currentStation;
    protected String currentStationUrl;
    protected ImageLoader imageLoader;
    protected Settings mSettings;
    protected Context mContext;
    protected FancyButton buttonPlay;
    protected TextView textViewTitle;
    protected TextView textViewBr;
    protected TextView textViewWoD;
    protected ImageView imageViewLogo;
    protected ImageView mAvatar;
    /**
     * Attachment state: set by showMessageDialog or by the picker result in onActivityResult, and
     * cleared by resetAttachment. The type holds "image" or "video".
     */
    protected String mAttachedFileName;
    protected String mAttachedFilePath;
    protected String mAttachedFileType;
    protected EditText mNicknameEdit;
    protected EditText mCommentEdit;
    protected CommentsFragment mCommentsFragment;

    // Pending dialogs, checked on every resume
    protected static String sPendingInvitation;
    /**
     * Set only by the worker thread in startUpdateService; showUpdateAvailableDialog clears it so
     * the box appears once per detection.
     */
    protected static boolean sUpdateAvailable;
    protected static String sUserNotification;

    /**
     * Replaced as a whole by handleTrends, which getTrendList may call off the UI thread; volatile
     * makes the new list visible to other threads. It starts empty and is never set to null.
     */
    private volatile List<Trends> mTrendList = new ArrayList<Trends>();
    /**
     * The code the current trend list belongs to; null until the first successful parse.
     */
    private String mTrendCode;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a registered connection.
     */
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder from this process is a LocalBinder and yields the service directly; any
            // other binder falls back to the static instance.
            mPlayer = service instanceof PlaybackService.LocalBinder
                    ? ((PlaybackService.LocalBinder) service).getService() : PlaybackService.getInstance();
            // Once connected, the screen's handler is attached and the controls are synced with
            // the player's current state.
            registerPlayerHandler();
            initPlayerControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the shared reference makes getPlayer look up PlaybackService.getInstance()
            // again on its next call.
            mPlayer = null;
        }
    };

    /**
     * Subclasses supply the Handler that receives player messages and sendPrivateMessage. It may
     * be null, and then handler registration and private messages are skipped.
     */
    protected abstract Handler getMsgHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mSettings = Settings.getInstance(this);
        mFeedMan = new FeedManager(this);
        imageLoader = new ImageLoader(this, R.mipmap.def_radio_icon);
        // When the service already runs, this attaches the handler at once without waiting for a
        // binding.
        if (PlaybackService.getInstance() != null) {
            mPlayer = PlaybackService.getInstance();
            registerPlayerHandler();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this screen's handler from the shared player before the activity goes away.
        if (mPlayer != null && getMsgHandler() != null) mPlayer.unsetHandler(getMsgHandler());
        if (mBound) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; the exception is swallowed so destruction continues and the flag still
            // resets.
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
            }
            mBound = false;
        }
        super.onDestroy();
    }

    private void registerPlayerHandler() {
        if (mPlayer != null && getMsgHandler() != null) mPlayer.setHandler(getMsgHandler());
    }

    // ---- Player and services ----

    public PlaybackService getPlayer() {
        // Lazy fallback when no connection set the reference yet or it was cleared.
        if (mPlayer == null) mPlayer = PlaybackService.getInstance();
        return mPlayer;
    }

    public boolean isPlaying() {
        return getPlayer() != null && getPlayer().isPlaying();
    }

    protected void bindToPlaybackService() {
        Intent intent = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it running after the last screen unbinds;
        // endApplication stops it explicitly.
        startService(intent);
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void startAppService(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // The screen's code goes to the service as the "code" extra, only when it is set.
        if (mCode != null) intent.putExtra("code", mCode);
        try {
            startService(intent);
        } catch (RuntimeException e) {
            // A background start may be refused; the service starts with the next screen.
        }
    }

    protected void startPlayNotificationService() {
        // Only started when no instance exists; the purge and tagging services below are started
        // on every call.
        if (PlayerNotification.getInstance() == null) startAppService(PlayerNotification.class);
    }

    protected void startPurgeService() {
        startAppService(PurgeService.class);
    }

    protected void startFeedUpdateService() {
        if (FeedUpdateService.getInstance() == null) startAppService(FeedUpdateService.class);
    }

    protected void startFeedTaggingService() {
        startAppService(FeedTaggingService.class);
    }

    protected void startUploadService() {
        if (UploadService.getUploadService() == null) startAppService(UploadService.class);
    }

    /** An invitation link ("invitedby" query) opened the app: the reward box shows on the next resume. */
    protected void startDeepLinkManager() {
        // Reads the launching intent's data URI. Any invitedby value, including an empty one, is
        // kept for the reward box.
        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (data != null && data.getQueryParameter("invitedby") != null) {
            sPendingInvitation = data.getQueryParameter("invitedby");
        }
    }

    /** Asks the back end for the newest app version; a newer one shows the update box on resume. */
    protected void startUpdateService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A network call on a worker thread. For example, latest 42 against installed 41
                // sets the flag, while equal or lower versions leave it unchanged.
                int latest = mFeedMan.getLatestVersionCode();
                try {
                    // A lookup failure is swallowed and the flag stays as it was.
                    int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if (latest > installed) sUpdateAvailable = true;
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void endApplication() {
        // Order: tell the player to stop, stop the notification, stop the started service, drop
        // the shared reference, then close this screen.
        PlaybackService player = getPlayer();
        if (player != null) player.sendStopSignal();
        if (PlayerNotification.getInstance() != null) PlayerNotification.getInstance().stopMe();
        stopService(new Intent(this, PlaybackService.class));
        mPlayer = null;
        finish();
    }

    // ---- Player UI hooks ----

    public void updatePlayButton(int iconRes) {
        if (buttonPlay != null) buttonPlay.setIconResource(iconRes);
    }

    public void setStationTitle(String title) {
        if (textViewTitle != null && title != null) textViewTitle.setText(title);
    }

    public void setStationLogo(String url) {
        // The logo view is looked up on each call, and null or empty URLs leave the current logo
        // in place.
        ImageView logo = findViewById(R.id.radio_logo);
        if (logo != null && url != null && !url.equals("") && imageLoader != null)
            imageLoader.DisplayImage(url, this, logo);
    }

    /**
     * Empty hooks for subclasses that show a level animation; handleMessage calls them on start
     * and stop.
     */
    public void startVUMeterAnimation() {
    }

    public void stopVUMeterAnimation() {
    }

    protected void initPlayerControls() {
        // Views are looked up only when a subclass has not assigned them already.
        if (textViewTitle == null) textViewTitle = findViewById(R.id.textViewTitle);
        if (buttonPlay == null) {
            View v = findViewById(R.id.btPlay);
            if (v instanceof FancyButton) buttonPlay = (FancyButton) v;
        }
        if (getPlayer() != null) {
            setStationTitle(getPlayer().getCurrentTitle());
            // While playing, the button shows the stop icon; otherwise it shows the play icon.
            updatePlayButton(getPlayer().isPlaying() ? R.mipmap.ic_action_playback_stop_white : R.mipmap.ic_action_playback_play_white);
        }
    }

    /** The player status ids shared by every screen. */
    protected void handleMessage(int msgId, Bundle data) {
        PlaybackService player = getPlayer();
        // Ids 100, 106 and 109 show stop plus title and logo, and only 100 starts the animation.
        // Id 110 asks the player for its real state, and 210 applies stream metadata. The last
        // group resets to play, and three of those ids also show a message; unlisted ids are
        // ignored.
        switch (msgId) {
            case 100:
            case 106:
            case 109:
                updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                if (player != null) {
                    setStationTitle(player.getCurrentTitle());
                    setStationLogo(player.getCurrentStationLogo());
                }
                if (msgId == 100) startVUMeterAnimation();
                break;
            case 110:
                if (player != null && player.isPlaying()) {
                    updatePlayButton(R.mipmap.ic_action_playback_stop_white);
                    startVUMeterAnimation();
                } else {
                    updatePlayButton(R.mipmap.ic_action_playback_play_white);
                }
                break;
            case 210:
                if (player != null) {
                    String meta = player.getMetaStreamTitle();
                    // Example: title "Radio X" with metadata "Song" shows "Radio X - Song"; null
                    // or empty metadata shows the title alone.
                    setStationTitle(meta != null && !meta.equals("")
                            ? player.getCurrentTitle() + " - " + meta : player.getCurrentTitle());
                    String url = player.getMetaStreamUrl();
                    // Only a metadata URL ending exactly in ".jpg" or ".png" replaces the logo.
                    if (url != null && (url.endsWith(".jpg") || url.endsWith(".png"))) setStationLogo(url);
                }
                break;
            case 101:
            case 102:
            case 103:
            case 104:
            case 111:
            case 112:
            case 200:
                updatePlayButton(R.mipmap.ic_action_playback_play_white);
                stopVUMeterAnimation();
                if (msgId == 111) Utils.showInfo(this, R.string.server_full);
                else if (msgId == 112) Utils.showInfo(this, R.string.connection_failed);
                else if (msgId == 200) Utils.showInfo(this, R.string.dead_url);
                break;
            default:
                break;
        }
    }

    public void sendPrivateMessage(int msgId, String payload) {
        Handler handler = getMsgHandler();
        if (handler == null) return;
        // The id travels in the data Bundle under "MSG_ID", with an optional "PAYLOAD". The
        // Message's what field stays at obtainMessage's default 0, so receivers must read the id
        // from the data.
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msgId);
        if (payload != null) b.putString("PAYLOAD", payload);
        android.os.Message msg = handler.obtainMessage();
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /** Sends an id to every registered fragment through the event bus. */
    public void postEvent(int msgId) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msgId);
        // Posted on the default EventBus, so any subscriber registered for Messages receives it;
        // the id is carried both directly and inside the Bundle.
        EventBus.getDefault().post(new Messages(msgId, b));
    }

    // ---- Play bar and loading ----

    /** The play bar shows once the player has a station to play or stop. */
    protected void showPlayControls() {
        // Shows the bar only once the player has a played URL; otherwise the bar is left as it is,
        // not hidden.
        if (getPlayer() != null && getPlayer().getPlayedUrl() != null) showPlayBar();
    }

    protected void hidePlayBar() {
        View bar = findViewById(R.id.playBar);
        if (bar != null) bar.setVisibility(View.GONE);
    }

    protected void showPlayBar() {
        View bar = findViewById(R.id.playBar);
        if (bar != null) bar.setVisibility(View.VISIBLE);
    }

    protected void showLoadingBox() {
        View v = findViewById(R.id.loadingBox);
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingBox() {
        View v = findViewById(R.id.loadingBox);
        if (v != null) v.setVisibility(View.GONE);
    }

    protected void showTitle() {
        TextView title = findViewById(R.id.toolbar_title);
        // Copies the activity's title into the custom toolbar title view, when the layout has one.
        if (title != null) title.setText(getTitle());
    }

    // ---- Ads ----

    protected void loadNativeAds(boolean flag) {
        // Ads never fill, and with show_ads false none is requested: carry on at once, unless the
        // screen already left (a notification launch loads without waiting).
        if (!isFinishing()) continueAfterGettingAds();
    }

    protected void continueAfterGettingAds() {
    }

    protected AdRequest getAdRequest() {
        // A plain request with no extras.
        return new AdRequest.Builder().build();
    }

    protected void FirebaseInit() {
    }

    // ---- Account, profile, sign-in ----

    protected void init() {
    }

    public void onGetToken(boolean ok) {
    }

    /** Registers the stored email for the code with the back end, then reports the outcome. */
    protected void getToken(final String code) {
        // The email is read on the calling thread; registration runs on a worker thread.
        final String email = mSettings.getUserEmail();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                if (email != null && !email.equals("")) {
                    HashMap<String, Object> resp = mFeedMan.registerUser(code, email,
                            mSettings.getUserNickname(), mSettings.getRegID());
                    // Success requires the response's RESP entry to equal "OK"; a null response
                    // counts as failure.
                    ok = resp != null && "OK".equals(resp.get("RESP"));
                    if (ok) {
                        String nick = mSettings.getUserNickname();
                        // The server's nickname is adopted only when no local one is stored, while
                        // a string avatar is always saved.
                        if ((nick == null || nick.equals("")) && resp.get("NICKNAME") instanceof String)
                            mSettings.setUserNickname((String) resp.get("NICKNAME"));
                        if (resp.get("AVATAR") instanceof String)
                            mSettings.setHostAvatar((String) resp.get("AVATAR"));
                    }
                }
                // Called on the worker thread for both outcomes, so overrides must post to the UI
                // thread before touching views.
                onGetToken(ok);
            }
        }).start();
    }

    public void onProfileUpdate(boolean isMyProfile) {
    }

    protected void notifyProfileUpdate() {
        // This screen is notified first. The FragmentsController singleton is also notified when
        // it exists and is a different object, which avoids a double call.
        onProfileUpdate(true);
        FragmentsController fc = FragmentsController.getInstance();
        if (fc != null && fc != this) fc.onProfileUpdate(true);
    }

    protected void onUserEmailAddressSelected(String email) {
        mSettings.setUserEmail(email);
    }

    protected void openSocialAuth() {
        startActivity(new Intent(this, FirebaseUIActivity.class));
    }

    protected void createSignInIntent() {
        Intent intent = new Intent(this, com.firebase.ui.auth.SignInActivity.class);
        // The sign-in result comes back under RC_SIGN_IN.
        startActivityForResult(intent, RC_SIGN_IN);
    }

    public boolean isMyProfile() {
        return false;
    }

    protected void loadMyUserProfile() {
        UserComment user = new UserComment();
        // Builds the user from the stored nickname and email; only this path sets the "myProfile"
        // extra.
        user.setName(mSettings.getUserNickname());
        user.setFeeduser(mSettings.getUserEmail());
        openProfile(user, true);
    }

    protected void loadUserProfile(UserComment user) {
        openProfile(user, false);
    }

    private void openProfile(UserComment user, boolean mine) {
        Intent intent = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        // Passed as a Serializable extra together with the current code.
        bundle.putSerializable("UserComment", user);
        bundle.putString("code", mCode);
        if (mine) bundle.putBoolean("myProfile", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** The nickname dialog. */
    protected void editProfile() {
        final EditText edit = new EditText(this);
        edit.setHint(R.string.enter_nickname);
        String nick = mSettings.getUserNickname();
        if (nick != null) edit.setText(nick);
        mNicknameEdit = edit;
        new AlertDialog.Builder(this)
                .setTitle(R.string.nickname)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The input is trimmed, and a blank entry leaves the stored nickname unchanged
                    // while the dialog still closes.
                    String name = edit.getText().toString().trim();
                    if (name.equals("")) return;
                    mSettings.setUserNickname(name);
                    notifyProfileUpdate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    protected void loadImage(ImageView avatar, String url, int placeholderRes, ImageView headerBg) {
        if (avatar == null) return;
        // With no URL the placeholder is shown and the header background is left untouched.
        if (url == null || url.equals("")) {
            avatar.setImageResource(placeholderRes);
            return;
        }
        imageLoader.DisplayImage(url, this, avatar, placeholderRes);
        // The header shows a blurred copy of the avatar.
        if (headerBg != null)
            ImageHandler.getSharedInstance(this).load(url).transform(new BlurTransform(this, 60)).into(headerBg);
    }

    // ---- Trends and search ----

    /**
     * The current trends, never null. Off the UI thread an empty list is first fetched from the
     * back end for the current code, or else taken from the ones stored for it.
     */
    protected List<Trends> getTrendList() {
        // The back end is queried only when the list is empty and the call is off the main thread;
        // on the main thread the cached list is returned, possibly empty. mCode wins over the last
        // selected code.
        if (mTrendList.isEmpty() && Looper.myLooper() != Looper.getMainLooper()) {
            String code = mCode != null ? mCode : mSettings.getLastSelectedCode();
            if (code != null) {
                String json = mFeedMan.getTrends(code);
                // offline, the trends stored last time for this code
                if (json == null && code.equals(mSettings.getLastTrendsCodeJson())) json = mSettings.getLastTrendsJson();
                // The stored JSON is a fallback only when it was saved for the same code; any
                // non-empty result is parsed and persisted.
                if (json != null && !json.equals("")) handleTrends(json, code);
            }
        }
        return mTrendList;
    }

    protected String getTrendCode() {
        return mTrendCode;
    }

    protected void handleTrends(String trendsJson, String trendsCode) {
        List<Trends> list = null;
        try {
            // The anonymous TypeToken captures the List<Trends> type. Malformed JSON throws a
            // RuntimeException, which is caught here.
            list = new Gson().fromJson(trendsJson, new TypeToken<List<Trends>>() { }.getType());
        } catch (RuntimeException e) {
        }
        // Malformed JSON or a JSON null leaves the list, its code and the stored copy unchanged.
        if (list == null) return;
        mTrendList = list;
        mTrendCode = trendsCode;
        // The raw JSON is saved with its code so getTrendList can fall back to it offline.
        mSettings.setLastTrends(trendsJson, trendsCode);
    }

    /** The news fragments search for the tag (event 520, the tag under "search"). */
    protected void sendSearchEvent(String tag) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", 520);
        b.putString("search", tag);
        EventBus.getDefault().post(new Messages(520, b));
    }

    protected void setToolbarSearchViewList(List<Trends> trends) {
    }

    public void updateTrendView() {
    }

    public void openTrendView() {
    }

    public void closeTrendView() {
    }

    public void openRightDrawer() {
    }

    public void onCategoryClick(Categorie categorie) {
    }

    // ---- Dialogs ----

    /** The settings: the chat switch and the nickname. */
    protected void showSettings() {
        // A one-element array lets the lambdas change the value; the toggle is only saved on OK,
        // and cancel discards it.
        final boolean[] checked = {mSettings.isChatEnabled()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.enable_chat)}, checked,
                        (d, which, isChecked) -> checked[0] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, w) -> mSettings.saveChatEnabled(checked[0]))
                .setNeutralButton(R.string.nickname, (d, w) -> editProfile())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void openTerms() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.terms_of_use)
                .setMessage(R.string.terms_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void openPrivacy() {
        openPrivacyDialog();
    }

    /** The privacy policy; accepting it marks it as shown. */
    protected void openPrivacyDialog() {
        // Not cancelable, so back or an outside tap cannot dismiss it; only Accept closes it and
        // records the policy as shown.
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_policy)
                .setMessage(R.string.privacy_text)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, (d, w) -> mSettings.setPrivatePolicyShown(true))
                .show();
    }

    /** Invites friends: a share chooser with the invitation and the store link. */
    public void sendInvitationActivity() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends));
        // The store link is passed as the format argument of the invitation text.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text, getString(R.string.market_link)));
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    protected void showUpdateAvailableDialog() {
        // The flag is cleared before showing so the box appears once per detection.
        if (!sUpdateAvailable) return;
        sUpdateAvailable = false;
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(R.string.update_text)
                .setPositiveButton(R.string.update_now, (d, w) -> {
                    // A missing handler for the link throws a RuntimeException, which is
                    // swallowed.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link))));
                    } catch (RuntimeException e) {
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void showRewardInvitationBox() {
        // The value is copied and cleared first so the box shows once.
        if (sPendingInvitation == null) return;
        String from = sPendingInvitation;
        sPendingInvitation = null;
        new AlertDialog.Builder(this)
                .setTitle(R.string.reward_invitation)
                .setMessage(getString(R.string.reward_text, from))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Same consume-once pattern for a pending notification text.
     */
    protected void showUserNotificationBox() {
        if (sUserNotification == null) return;
        String text = sUserNotification;
        sUserNotification = null;
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Picks a time and sets an alarm that opens CountryActivity playing the station
     * (repeating every day when repeatDaily is true).
     */
    protected void showAlarmDialog(final HashMap<String, String> radio, final String code, final String logoUrl,
                                   final boolean repeatDaily) {
        // The radio map supplies "name", "url" and "br"; a null map shows no picker.
        if (radio == null) return;
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(this, (TimePicker view, int hour, int minute) -> {
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, hour);
            at.set(Calendar.MINUTE, minute);
            at.set(Calendar.SECOND, 0);
            // Example: at 08:30, picking 07:00 schedules tomorrow at 07:00 and picking 09:00
            // schedules today. Picking 07:00 at 07:00:20 also moves to tomorrow.
            if (at.before(Calendar.getInstance())) at.add(Calendar.DAY_OF_MONTH, 1);

            Intent intent = new Intent(this, CountryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("onAlarm", true);
            intent.putExtra("stationCountry", code);
            intent.putExtra("stationLogo", logoUrl);
            intent.putExtra("stationName", radio.get("name"));
            intent.putExtra("stationUrl", radio.get("url"));
            intent.putExtra("stationBr", radio.get("br"));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent with the new
            // extras, so a new alarm replaces any earlier one. FLAG_IMMUTABLE is required by newer
            // Android versions.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // A repeating alarm fires every INTERVAL_DAY from the first trigger time.
            if (repeatDaily) am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            else am.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
            // The time is zero-padded, for example hour 7 and minute 5 show as "07:05".
            Utils.showInfo(this, getString(R.string.alarm_set,
                    String.format(java.util.Locale.getDefault(), "%02d:%02d", hour, minute)));
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    protected void share(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }

    // ---- Comments and messages ----

    /** Fetches the comment counts of the code, stores them per title, then refreshes the view. */
    protected void updateCommentCounter() {
        // The code is captured at call time so a later change of mCode does not alter this
        // request.
        final String code = mCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> counts = mFeedMan.getCommentCounts(code);
                // With no counts, nothing is stored and the view is not refreshed.
                if (counts == null) return;
                for (Map.Entry<String, String> e : counts.entrySet())
                    mSettings.setCommentCount(e.getKey(), e.getValue());
                // The view hook runs on the UI thread because it may touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCommentCountView();
                    }
                });
            }
        }).start();
    }

    public void updateCommentCountView() {
    }

    public void openMessageDialog(String topic, String attachedPath) {
        showMessageDialog(topic, attachedPath, null);
    }

    protected void showMessageDialog(String topic, String attachedPath) {
        showMessageDialog(topic, attachedPath, null);
    }

    /** The "write a message" dialog for the topic, with an optional media ("image" or "video"). */
    protected void showMessageDialog(final String topic, String mediaPath, String mimeKind) {
        String nick = mSettings.getUserNickname();
        // Without a nickname the nickname dialog opens instead, and the message dialog is not
        // shown; the caller has to open it again.
        if (nick == null || nick.equals("")) {
            editProfile();
            return;
        }
        // Clears any earlier attachment so a stale file is not sent with this message.
        resetAttachment(null);
        if (mediaPath != null) {
            mAttachedFilePath = mediaPath;
            mAttachedFileName = Uri.parse(mediaPath).getLastPathSegment();
            // The name is the URI's last path segment, and the kind defaults to "image" when none
            // is given.
            mAttachedFileType = mimeKind != null ? mimeKind : "image";
        }
        final EditText edit = new EditText(this);
        edit.setHint(R.string.write_message);
        mCommentEdit = edit;
        // Send reads the attachment fields at click time, so a file attached while the dialog is
        // open is included.
        new AlertDialog.Builder(this)
                .setTitle(topic)
                .setView(edit)
                .setPositiveButton(R.string.send, (d, w) -> postComment(edit.getText().toString(), topic,
                        mAttachedFileName, mAttachedFilePath, mAttachedFileType, null))
                .setNegativeButton(R.string.cancel, (d, w) -> resetAttachment(null))
                .show();
    }

    /** Posts a comment on the topic (article) of the current code, then reloads the comments and counts. */
    protected void postComment(String message, final String article, String fileName, String filePath,
                               String fileType, String videoThumb) {
        // Returns only when both the text and the file name are empty; an attachment with no text
        // goes on.
        if ((message == null || message.equals("")) && (fileName == null || fileName.equals(""))) return;
        final String email = mSettings.getUserEmail();
        final String name = mSettings.getUserNickname();
        // Without both an email and a nickname, nothing is sent and no message is shown.
        if (email == null || email.equals("") || name == null || name.equals("")) return;
        // The text is escaped for both the upload path and the plain post.
        final String comment = StringHelper.escapeSQL(message == null ? "" : message);
        final String code = mCode;
        // The upload path needs all three: name, path and type. Otherwise any file is dropped and
        // a plain comment is posted.
        if (fileName != null && !fileName.equals("") && filePath != null && !filePath.equals("")
                && fileType != null && !fileType.equals("")) {
            // The media is sent first; UploadService then posts the comment and answers 1000
            // for the room.
            if (UploadService.getUploadService() != null) {
                // The screen's handler goes along so the upload's replies reach this screen.
                UploadService.getUploadService().upload(code, article, comment, filePath, fileType, getMsgHandler());
            } else {
                // With no upload service running, it is started and the request is reported as
                // failed; the attachment is still cleared, so the user must attach and send again.
                startUploadService();
                Utils.showInfo(this, R.string.request_failed);
            }
            resetAttachment(null);
            return;
        }
        // Text-only posts send an empty media map.
        final Map<String, String> media = new HashMap<String, String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Object> resp = mFeedMan.postComment(code, email, name, article, comment, media, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The attachment is cleared on the UI thread whatever the outcome.
                        resetAttachment(null);
                        if (resp != null && "OK".equals(resp.get("RESP"))) {
                            if (mCommentsFragment != null) {
                                Bundle args = new Bundle();
                                args.putString("code", code);
                                args.putString("topic", article);
                                // On success the comments fragment, when one is attached, gets
                                // message 703 with the code and topic, and the counts are
                                // refetched.
                                mCommentsFragment.sendMessage(703, args);
                            }
                            updateCommentCounter();
                        } else if (resp != null && resp.get("MSG") instanceof String) {
                            Utils.showInfo(BaseActivity.this, (String) resp.get("MSG"));
                        } else {
                            Utils.showInfo(BaseActivity.this, R.string.request_failed);
                        }
                    }
                });
            }
        }).start();
    }

    /** A comment on the article: false when nothing was sent, so the text stays for a retry. */
    protected boolean sendArticleComment(String articleTitle, String message) {
        // Null or blank text, or a null title, returns false at once.
        if (message == null || message.trim().equals("") || articleTitle == null) return false;
        String nick = mSettings.getUserNickname();
        String email = mSettings.getUserEmail();
        if (nick == null || nick.equals("") || email == null || email.equals("")) {
            // A missing email opens social sign-in; with an email but no nickname, the nickname
            // dialog opens.
            if (email == null || email.equals("")) openSocialAuth(); else editProfile();
            return false;
        }
        // Returns true once the post is handed off, even though it runs asynchronously and may
        // still fail.
        postComment(message.trim(), articleTitle, null, null, null, null);
        return true;
    }

    protected void attachFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, RC_ATTACH_FILE);
    }

    protected void resetAttachment(View dialogRoot) {
        mAttachedFileName = null;
        mAttachedFilePath = null;
        mAttachedFileType = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the account name, which is stored as the user's email.
        if (requestCode == RC_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null) {
            String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (name != null) onUserEmailAddressSelected(name);
        } else if (requestCode == RC_ATTACH_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            mAttachedFilePath = uri.toString();
            mAttachedFileName = uri.getLastPathSegment();
            String type = getContentResolver().getType(uri);
            // Any type not starting with "video", including an unknown null type, is recorded as
            // "image".
            mAttachedFileType = type != null && type.startsWith("video") ? "video" : "image";
        }
    }
}
