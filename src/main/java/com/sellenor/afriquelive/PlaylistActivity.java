/*
 * Shows the saved playlist read from Settings and plays a chosen entry through the shared
 * PlaybackService. onCreate wires the views, records the service's current title and URL, attaches
 * the click listener, then loads the playlist on a background thread. When loading finishes, the
 * list goes to FeedManager, or the empty view is swapped for a no-history message. A tap or the
 * context menu's PLAY item looks up the entry by its list position in mRadios and passes it to
 * playRadio. playRadio copies the entry's name, bitrate, description and url into fields, and
 * listen() sends the play signal.
 */
package com.sellenor.afriquelive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import yuku.iconcontextmenu.IconContextMenu;

public class PlaylistActivity extends Activity {

	private static final String LOG_TAG = PlaylistActivity.class.getName();
	public static HashMap<String, HashMap<String, Object>> mediaDB = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Set in initPlayer from PlaybackService.getInstance(); if no service instance exists it stays
	 * null, and listen() then returns without doing anything.
	 */
	static PlaybackService player;


	public String currentStation = null;
	public String stationDescription = null;
	public String currentBitrate = null;
	public PlaylistActivity instance = null;
	public FeedManager fm;
	private String currentStationUrl;
	private Settings mSettings;
	private View mainView = null;
	private boolean dataAvailable = false;
	private ListView mediaList;
	ProgressBar loadingRadio;
	ArrayList<HashMap<String, String>> mRadios;
	TextView textViewTitle;
	ImageView imBuffer = null;
	HashMap<String, String> SelectedMedia = null;
	/**
	 * Built during field initialisation with this activity as context; onCreateContextMenu and
	 * onContextItemSelected show this icon menu.
	 */
	IconContextMenu cm = new IconContextMenu(this, R.menu.playlist_ctx_menu);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_activity);
		mainView = findViewById(R.id.mainLinearLayout);
		instance = this;

		mSettings = Settings.getInstance(this);

		fm = new FeedManager(this);


		mediaList = (ListView) mainView.findViewById(R.id.radios_list);

		// Until FeedManager sets an adapter, the loading box stands in for the list; showEmptyList
		// later replaces it with a text view.
		mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));

		loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
		imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);
		setTitle(R.string.playlist);
		// Runs before the playlist loads, so currentStation and currentStationUrl start out as
		// whatever the service is already playing.
		initPlayer(mainView);
		InitListener();

		getFavorites();

		ViewUtilities.updateStatusBarColor(this);
		

	}

	@Override
	public void onResume() {
		super.onResume();		
	}


	/**
	 * Reads the current title and URL from the service singleton. It leaves both fields unchanged
	 * when no service exists.
	 */
	private void initPlayer(View mainView) {
		player = PlaybackService.getInstance();	

		if (player == null) {
			return;
		}
		currentStation = player.getCurrentTitle();
		currentStationUrl = player.getPlayedUrl();

	}


	/**
	 * The context menu is registered only here, so long-press menus exist only once a non-empty
	 * playlist has been shown.
	 */
	private void loadRadios(ArrayList<HashMap<String, String>> radios) {
		fm.loadRadiosPlaylist(mediaList, radios);
		registerForContextMenu(mediaList);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}



	private void getFavorites() {
		Log.d(LOG_TAG,"getFavorites");

		// doInBackground reads Settings off the UI thread; onPostExecute runs on the UI thread,
		// which is required because it touches views.
		new AsyncTask<String, Integer, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				mRadios = mSettings.getPlayList();
				Log.d(LOG_TAG, "doInBackground mRadios: " + mRadios.toString());
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// An empty playlist never gets an adapter or a context menu; only the no-history
				// text is shown.
				if (mRadios.isEmpty()) {
					showEmptyList();
					return;
				}
				Log.d(LOG_TAG,"onPostExecute loadRadios: ");
				loadRadios(mRadios);
				super.onPostExecute(result);
			}

		}.execute();

	}




	private void playRadio(HashMap<String, String> selectedMedia) {
		if (selectedMedia == null)
			return;
		textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
		currentStation = selectedMedia.get("name");
		currentBitrate = selectedMedia.get("br");
		stationDescription = selectedMedia.get("description");
		currentStationUrl = selectedMedia.get("url");
		listen(currentStationUrl);
	}



	private void showEmptyList() {
		ProgressBar progressBar1 = (ProgressBar) mainView.findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);
		TextView tv = (TextView) mainView.findViewById(R.id.empty);
		tv.setText(getString(R.string.no_history));
		mediaList.setEmptyView(tv);
	}



	/**
	 * Returns early for null, empty and partial-scheme URLs, and when there is no player. If the
	 * same URL is already playing it returns without restarting. Otherwise it stops the current
	 * stream first. Example: with A playing, selecting A returns here, while selecting B stops A
	 * and then plays B.
	 */
	protected void listen(String url) {
		if (url == null)
			return;
		if (url.equals(""))
			return;
		if (url.equals("http://"))
			return;
		if (url.equals("http:/"))
			return;
		if (url.equals("http:"))
			return;
		if (url.equals("http"))
			return;
		if (player == null) {
			return;
		}

		if (player.isPlaying()) {
			if (player.getPlayedUrl().contentEquals(url)) {
				return;
			}
			player.sendStopSignal();
		}

		// The display title joins name and description when the description is non-empty. Example:
		// name "X" and description "Y" give "X - Y"; name only gives "X".
		String station = currentStation;
		if (stationDescription != null && stationDescription.length() > 0)
			station += " - " + stationDescription;

		if(player!=null){
			// Pushes the combined title to FragmentsController's static instance and, when one
			// exists, to CountryActivity. The service itself keeps the bare station name
			// separately.
			FragmentsController.instance.setStationTitle(station);	
			if (CountryActivity.instance != null)
				CountryActivity.instance.setPlaying(station);
			player.setCurrentTitle(station);
			player.setCurrentStationName(currentStation);
			player.sendPlaySignal(url);
			// Each successful play request adds a hit for this URL in Settings.
			mSettings.incrementHits(url);
		}
	}


	private void InitListener() {




		this.mediaList
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The list position indexes mRadios directly, so the adapter's order must match
				// this list.
				HashMap<String, String> selectedMedia = mRadios.get(position);
				playRadio(selectedMedia);
			}

		});



	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Reacts only to long-presses on the playlist view.
		if (v.getId()==mediaList.getId()){
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Keeps the pressed entry so that onContextItemSelected can play it after the menu
			// closes.
			SelectedMedia  = mRadios.get(info.position);
			SelectedMedia.get("_id");
			cm.show();
		}

	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {

		cm.show();
		switch (item.getItemId()) {
		case R.id.PLAY:
			playRadio(SelectedMedia);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

}
