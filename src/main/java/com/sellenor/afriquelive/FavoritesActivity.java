/*
 * Shows the favourites screen: a RadioFragment, created with its last flag set to true, inside the
 * sub_fragment container, plus a toolbar and a play/stop button tied to the shared player. Station
 * parameters come from the saved state bundle on recreation, or else from the launch intent
 * extras. A null code falls back to the last selected code in Settings. A click on the play button
 * posts message 90 to msgHandler, which starts a thread that stops or plays. Message 700 goes to
 * the fragment, and any other id goes to the base activity's handleMessage.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.FancyButton;

public class FavoritesActivity extends BaseActivity{

    Toolbar toolbar;
    RadioFragment mRadioFragment;
    private Fragment fragment;
    /**
     * Stays null unless a code arrives in the bundle or extras, in which case getRadioFragment
     * reads it from Settings instead.
     */
    private String mCode = null;
    private String mName;
    private String mUrl;
    private String mBr;
    ProgressBar loadingRadio;
    /**
     * Set only by Play, from the player; initPlayerControls shows a title only once this is
     * non-null.
     */
    public String currentStation = null;
    private String currentStationUrl;
    private View mainView = null;


    private static final String LOG_TAG = FavoritesActivity.class.getCanonicalName();
    private String mTag = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_layout);

        //get parameters
        if (savedInstanceState != null) { //Resuming from lifecycle

            // A key that is absent leaves its field null, both here and in the extras branch
            // below.
            mCode = savedInstanceState.getString("code");
            mName = savedInstanceState.getString("name");
            mUrl = savedInstanceState.getString("url");
            mBr = savedInstanceState.getString("br");

        } else {

            Bundle  extras = getIntent().getExtras();

            if (extras != null) {

                mCode = extras.getString("code");
                mName = extras.getString("name");
                mUrl = extras.getString("url");
                mBr = extras.getString("br");
            }

        }

        // Must be found before any message is handled, because handleMessage looks up btPlay
        // through mainView.
        mainView = findViewById(R.id.MainLinearLayout);

        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView textViewTb = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textViewTb.setText(R.string.favorite);


        fragment = getRadioFragment();

        // replace, unlike add, removes any fragment the fragment manager restored into
        // sub_fragment on recreation, so only one radio fragment ends up in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sub_fragment, fragment, mTag)
                .commit();


        buttonPlay = findViewById(R.id.btPlay);
        Config.APP_DIR = this.getFilesDir().toString();

        // Routes the player's messages to msgHandler; when there is no player, nothing is
        // registered.
        if (getPlayer() != null)
            getPlayer().setHandler(msgHandler);

        initPlayerControls();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }

    private Fragment getRadioFragment() {

        if (mCode == null) {

            mCode = Settings.getInstance(FavoritesActivity.this).getLastSelectedCode();
        }

        // Kept in mRadioFragment so msgHandler can forward message 700 to this same instance.
        mRadioFragment = RadioFragment.newInstance(mCode, mName, mUrl, mBr, true);

        return mRadioFragment;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        FavoritesActivity.this.finish();
    }

    /**
     * Posts the message to this activity's handler, which hands it
     * to the radio fragment or up to the parent activity.
     */

    @Override
    public void sendPrivateMessage(int msgId, String payload) {

        // MSG_ID is always set, while PAYLOAD is added only when it is non-null, so a receiver
        // reading PAYLOAD gets null in that case.
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msgId);
        if (payload != null)
            b.putString("PAYLOAD", payload);

        // The message is queued, not handled inline, so sendPrivateMessage returns before the
        // handler acts on it.
        Message msg = msgHandler.obtainMessage();
        msg.setData(b);
        msgHandler.sendMessage(msg);

    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity and
     * runs handleMessage there.
     */
    android.os.Handler msgHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {

            buttonPlay = (FancyButton) mainView.findViewById(R.id.btPlay);

            int msgId = msg.getData().getInt("MSG_ID");
            Bundle bundle = msg.getData();

            //Disregard all duplicated messages
            this.removeMessages(0);

            // 90 comes from the play button and 700 is handed to the radio fragment; every other
            // id falls to the base activity.
            switch (msgId) {

                case 90:

                    toggleStation();
                    break;

                case 700:

                    mRadioFragment.sendPrivateInit(700, null);
                    break;

                default:

                    FavoritesActivity.super.handleMessage(msgId, bundle);
                    break;
            }
        }
    };

    @Override
    protected void initPlayerControls() {

        super.initPlayerControls();


        // The loading spinner starts hidden; the null check covers a layout that lacks it.
        loadingRadio = (ProgressBar) findViewById(R.id.progressBarLoading);
        if (loadingRadio != null) {

            loadingRadio.setVisibility(View.GONE);

        }

        if (buttonPlay != null) {

            buttonPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    FavoritesActivity.this.sendPrivateMessage(90, null);

                }
            });
        }

        if (getPlayer() != null) {

            // The icon shows the action a press will take: stop while playing, play otherwise.
            if (getPlayer().isPlaying()) {
                updatePlayButton(R.mipmap.ic_action_playback_stop_white);
            }
            else {
                updatePlayButton(R.mipmap.ic_action_playback_play_white);
            }
        }

        // The player's meta stream title replaces the station name only if the URL recorded by
        // Play still equals the played URL. For example, if Play recorded URL A and the player now
        // plays B, the station name stays.
        if (currentStation != null && textViewTitle != null) {

            if (getPlayer().getCurrentStationName() != null)
                textViewTitle.setText(getPlayer().getCurrentStationName());

            if (currentStationUrl != null && getPlayer().getMetaStreamTitle() != null && currentStationUrl.equals(getPlayer().getPlayedUrl())) {

                textViewTitle.setText(getPlayer().getMetaStreamTitle());

            }

        }

    }

    /**
     * The branch is chosen from isPlaying when the new thread runs, and Play or Stop then executes
     * off the main thread.
     */
    private synchronized void toggleStation() {

        if (getPlayer() != null)
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (getPlayer().isPlaying()) {
                        Stop();
                    } else {
                        Play();
                    }
                }
            }).start();
    }

    @Override
    public void updatePlayButton(final int res) {

        if (buttonPlay != null) {

            // Posting to the button moves the icon change onto the UI thread, which is needed
            // because Stop calls this from the worker thread started by toggleStation.
            buttonPlay.post(new Runnable() {

                @Override
                public void run() {
                    buttonPlay.setIconResource(res);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    /**
     * Replays whatever URL and title the player already holds. With no played URL nothing is sent,
     * and the title, possibly null, is still returned.
     */
    public String Play() {

        this.currentStationUrl = getPlayer().getPlayedUrl();
        this.currentStation = getPlayer().getCurrentTitle();

        Log.d(LOG_TAG, "Play");

        if (currentStationUrl != null) {

            if (currentStation != null && !currentStation.equals("")) {

                setStationTitle(currentStation);

            }

            getPlayer().setCurrentStationName(currentStation);

            getPlayer().sendPlaySignal(currentStationUrl);
        }

        return currentStation;
    }

    public void Stop() {

        Log.d(LOG_TAG, "Stop pressed!");

        // The play icon is restored before the stop signal, even when there is no player to
        // signal.
        updatePlayButton(R.mipmap.ic_action_playback_play_white);

        if (getPlayer() != null)
            getPlayer().sendStopSignal();

    }

    @Override
    protected Handler getMsgHandler() {
        // The base activity obtains this handler to post its messages.
        return msgHandler;
    }

}
