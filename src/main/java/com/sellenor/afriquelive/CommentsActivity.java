/*
 * Shows the comment area for one country code: it works out the code and topic, fetches the topic
 * list when needed, and then puts a CommentsFragment into a ViewPager and a TopicFragment into a
 * container. When started with shared image or video content, it lets the user pick a topic and
 * opens a message dialog with that media. The current room is always the last topic that Settings
 * stores for the code, so setLastTopic calls change which room notifyRoom and msgHandler react to.
 * Topics are cached statically per code, the running activity is reachable through a static
 * instance, and an interstitial ad is requested about four seconds after creation.
 */
package com.sellenor.afriquelive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.TopicFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsActivity extends BaseActivity {
	private static final String TAG = CommentsActivity.class.getName();
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no activity is
	 * alive.
	 */
	public static CommentsActivity instance;

	private InterstitialAd interstitialAd;

	/**
	 * Keyed by pager position; setUpTabStrip reads the first ImageSpan of every entry.
	 */
	Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<>();

	UserComment mUComment = null;
	boolean mMyProfile = false;

	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------

	List<BaseFragment> mFragments;

	RelativeLayout mLoadingBox;
	View mSepLineTop;

	FloatingActionButton mAddMessageButton;

	TopicAdapter mAdapter;
	Toolbar toolbar;
	private ViewPager mViewPager;


	/**
	 * mAction and mType come from the launching intent only on a fresh start; together with
	 * mSendIntent they mark a share launch in getTopics.
	 */
	String mAction = null;
	String mType = null;

	/**
	 * Either "image" or "video"; passed to showMessageDialog when a topic tag is clicked.
	 */
	String mSendMimeType = null;
	Intent mSendIntent = null;

	/**
	 * Static, so topics pulled by one instance are reused by later ones for the same code (kept in
	 * mTopicCode) and let getTopics skip the network pull.
	 */
	static List<Map<String, ?>> mTopicList;
	static String mTopicCode;

	/**
	 * Saved state or intent extras, or null when neither exists; onCreate fills in missing "topic"
	 * and "code" keys before fragments get it.
	 */
	Bundle mActivityBundle = null;

	// Communication
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
		@Override
		public void onGetProfile(Map<?, ?> result) {
			hideLoadingBox();
			if (result == null || result.isEmpty())
				return;
		}

		@Override
		public void onGetPublicProfile(Map<?, ?> result) {
			hideLoadingBox();

			if (result == null || result.isEmpty())
				return;
		}
	};

	/**
	 * Receives the 1501 message posted 4000 ms after onCreate; onDestroy removes it so no ad is
	 * requested after the activity is gone.
	 */
	Handler msgAdsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1501) {
				loadAdsInt(false);
			}
		}
	};

	/**
	 * Dispatches on the "MSG_ID" key of the data bundle, not on Message.what. The room is compared
	 * again at delivery time, because the current topic may change between posting and handling.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			int what = message.getData().getInt("MSG_ID");
			if (what == 1000) {
				Bundle bundle = message.getData().getBundle("PAYLOAD");

				String room = null;
				if (bundle != null) {
					room = bundle.getString("ROOM");
					if (room != null && room.equals(getRoom())) {
						reloadTopic(room);
					}
				}
			}
		}
	};
	int mIntSelPos = 0;

	public CommentsActivity() {
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		init();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		this.instance = this;

		// The code defaults to the last selected one; a "code" entry in saved state wins over it.
		// On recreation the intent is not read again, so the share fields stay null.
		mCode = Settings.getInstance(this).getLastSelectedCode();
		if (savedInstanceState != null) {
			mActivityBundle = savedInstanceState;
			if (mActivityBundle != null) {
				if (mActivityBundle.containsKey("code")) {
					mCode = mActivityBundle.getString("code");
				}
			}
		} else {
			mSendIntent = getIntent();
			if (mSendIntent != null) {
				mAction = getIntent().getAction();
				mType = getIntent().getType();
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mActivityBundle = extras;
				if (mActivityBundle != null) {
					if (mActivityBundle.containsKey("code")) {
						mCode = mActivityBundle.getString("code");
					}
				}
			}
		}

		// Inserts the country name, bolded through HTML, into the comments_area format string in
		// the custom toolbar title.
		String fullName = Settings.getInstance(this).getCountryName(mCode);
		TextView titleTV = (TextView)toolbar.findViewById(R.id.toolbar_title);
		titleTV.setText(Html.fromHtml(String.format(getString(R.string.comments_area), "<strong>" + fullName + "</strong>")));

		// getRoom already uses the resolved mCode here, so the stored topic matches the code put
		// into the bundle.
		if (null != mActivityBundle) {
			if (!mActivityBundle.containsKey("topic")) {
				mActivityBundle.putString("topic", getRoom());
			}

			if (!mActivityBundle.containsKey("code")) {
				mActivityBundle.putString("code", mCode);
			}
		}

		// Starts the upload service only when UploadService reports no running instance.
		if (UploadService.getUploadService() == null) {
			startUploadService();
		}

		getTopics(mActivityBundle);
		// Uses an absolute uptime, so the ad check fires about 4 seconds from now.
		msgAdsHandler.sendEmptyMessageAtTime(1501, SystemClock.uptimeMillis() + 4000);
	}

	/**
	 * With known topics the user picks one from the dialog; otherwise fragments load for the
	 * current bundle, unless they already have.
	 */
	void handleSendImage() {
		// Only ever reached from a share launch, so mSendIntent is set when a tag click later
		// reads EXTRA_STREAM from it.
		mSendMimeType = "image";
		if (mTopicList != null && !mTopicList.isEmpty()) {
			showAllTopicsDialog(mTopicList);
		} else if (mFragments == null) {
			loadFragments(mActivityBundle);
		}
	}

	void handleSendVideo() {
		mSendMimeType = "video";
		if (mTopicList != null && !mTopicList.isEmpty()) {
			showAllTopicsDialog(mTopicList);
		} else if (mFragments == null) {
			loadFragments(mActivityBundle);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}

	/**
	 * Must run after setContentView; the button opens the message dialog for the last topic of
	 * whatever code is current at click time.
	 */
	protected void init() {
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mLoadingBox = (RelativeLayout) findViewById(R.id.loadingBox);
		mAddMessageButton = (FloatingActionButton) findViewById(R.id.addMessage);
		mAddMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String topic = Settings.getInstance(mContext).getLastTopic(mCode);
				openMessageDialog(topic, null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so a pending ad message cannot load an ad for a destroyed
		// activity.
		msgAdsHandler.removeMessages(1501);
		super.onDestroy();
		this.instance = null;
	}

	/**
	 * Left empty because the title lives in the custom toolbar view and the action bar title
	 * display is turned off.
	 */
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private Dialog mTopicsDialog;

	/**
	 * Lists the "name" of each topic as a tag; the minimum width is 80% of the visible frame, e.g.
	 * 1080 px gives 864 px.
	 */
	private void showAllTopicsDialog(List<Map<String, ?>> topics) {
		mTopicsDialog = new Dialog(this);
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View textEntryView = factory.inflate(R.layout.topics_dialog, null);
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		textEntryView.setMinimumWidth((int)(rectangle.width() * 0.8f));

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Afriquelive);
		builder.setView(textEntryView);

		String[] topicTags = new String[topics.size()];
		int i = 0;
		TagGroup tagGroup = (TagGroup) textEntryView.findViewById(R.id.tag_group);
		for (Map<String, ?> topic: topics) {
			String topicName = (String) topic.get("name");
			topicTags[i] = topicName;
			i++;
		}
		tagGroup.setTags(topicTags);
		tagGroup.setOnTagClickListener(mTagClickListener);

		mTopicsDialog = builder.create();
		mTopicsDialog.setCancelable(true);
		mTopicsDialog.show();
	}

	/**
	 * Stores the picked topic as the room, opens the message dialog with the shared stream's
	 * resolved path and the media type, then switches the comments to that topic.
	 */
	private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
		@Override
		public void onTagClick(String topic) {
			Settings.getInstance(mContext).setLastTopic(mCode, topic);
			Uri imageUri = mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			String imagePath = Utils.getRealPathFromURI(mContext, imageUri);

            showMessageDialog(topic, imagePath, mSendMimeType);
            if (mActivityBundle != null) {
                mActivityBundle.putString("topic", topic);
            }
            reloadTopic(topic);

			if (mTopicsDialog != null)
				mTopicsDialog.dismiss();
		}
	};

	/**
	 * The show_ads resource turns ads off entirely. Otherwise Settings decides, unless force is
	 * set, which also resets the Settings state. The ad is shown as soon as it loads, and any
	 * exception while building or loading the request is ignored.
	 */
	public void loadAdsInt(boolean force) {

		// Set to false to hide ads
		boolean showAds = getResources().getBoolean(R.bool.show_ads);
		if (!showAds) {
			return;
		}


		if (mSettings.shouldShowNewsInterstitialAds() || force) {
			if (force) {
				mSettings.resetShowNewsInterstitialAds();
			}

			String interstitialUnitId = getString(R.string.int_unit_id);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialUnitId);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(TAG, "onAdLoaded");
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					} else {
						Log.d(TAG, "Interstitial ad was not ready to be shown.");
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
				}
			});

			try {
				AdRequest.Builder adBuilder = new AdRequest.Builder();
				AdRequest adRequest = adBuilder
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
						.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
						.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
						.addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
						.build();
				interstitialAd.loadAd(adRequest);
			} catch (Exception ex) {
			}
		}
	}

	public static CommentsActivity getInstance() {
		return CommentsActivity.instance;
	}


	/**
	 * The room is derived on every call, so it follows each setLastTopic for the current code.
	 */
	public String getRoom() {
		return Settings.getInstance(mContext).getLastTopic(mCode);
	}

	public Handler getMessageHandler() {
		return msgHandler;
	}

	/**
	 * Posts to msgHandler instead of reloading directly, so the reload runs on the handler's
	 * thread; msgHandler repeats the room check when it delivers.
	 */
	public void notifyRoom(String room, Bundle bundle) {
		if (room != null && room.equals(getRoom())) {
			Handler messageHandler = getMessageHandler();
			Message message = messageHandler.obtainMessage();
			Bundle bundleMessage = new Bundle();

			bundleMessage.putInt("MSG_ID", 1000);
			bundleMessage.putBundle("PAYLOAD", bundle);

			message.setData(bundleMessage);
			messageHandler.sendMessage(message);
		}
	}

	/**
	 * Differs from reloadTopic by storing the topic as the room and sending 702 instead of 703.
	 * Nothing happens before loadFragments has set mCommentsFragment, and the adapter is refreshed
	 * only on the main thread.
	 */
	public void loadTopic(String topic) {
		Bundle args = new Bundle();
		args.putString("code", mCode);
		args.putString("topic", topic);
		Settings.getInstance(CommentsActivity.this).setLastTopic(mCode, topic);

		if (mCommentsFragment != null) {
			mCommentsFragment.sendMessage(702, args);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends 703 without changing the stored room, which is why msgHandler can call it for the room
	 * that is already current.
	 */
	public void reloadTopic(String topic) {
		Bundle args = new Bundle();
		args.putString("code", mCode);
		args.putString("topic", topic);

		if (mCommentsFragment != null) {
			mCommentsFragment.sendMessage(703, args);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The null checks let both methods run before these views exist.
	 */
	protected void showLoadingBox() {
		if (mSepLineTop != null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#ff99ac18"));
		if (mLoadingBox != null)
			mLoadingBox.setVisibility(View.VISIBLE);
	}

	protected void hideLoadingBox() {
		if (mLoadingBox != null)
			mLoadingBox.setVisibility(View.GONE);
		if (mSepLineTop != null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#161616"));
	}

	// ---------------------------------------------------------------------------------------------
	private void getTopics(Bundle bundle) {
		if ((mTopicList != null &&
			!mTopicList.isEmpty() &&
			mCode != null && mCode.equals(mTopicCode) &&
			mSendIntent != null &&
			mAction != null &&
			mType != null))
		{
			// Topics already known: handle the shared media directly
			if (Intent.ACTION_SEND.equals(mAction)) {
				if (mType.startsWith("video/")) {
					handleSendVideo();
				} else if (mType.startsWith("image/")) {
					handleSendImage();
				}
				loadFragments(bundle);
			}
		} else {
			String topic = getRoom();

			if ((mSendIntent != null && mAction != null && mType != null) || topic == null || topic.equals("")) {
				OnRemoteOperationListenerImpl remoteOperationListener = new OnRemoteOperationListenerImpl() {
					@Override
					public void onPullTopics(Map<?, ?> result) {
						hideLoadingBox();
						if (result == null || result.isEmpty())
							return;

						if (!result.containsKey("TOPICS"))
							return;

						// Cached with its code so later instances for the same code can skip the
						// pull.
						mTopicList = (List<Map<String, ?>>) result.get("TOPICS");
						mTopicCode = mCode;
						if ((mSendIntent != null && mAction != null && mType != null)) {
							loadFragments(bundle);

							if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
								if (mType.startsWith("video/")) {
									handleSendVideo();
								} else if (mType.startsWith("image/")) {
									handleSendImage();
								}
							}
						} else {
							// With no share, the first topic with a non-empty name becomes the
							// room; if none has one, no fragments load.
							for (Map topic : mTopicList) {
								String topicName = (String)topic.get("name");
								if (topicName != null && !topicName.equals("")) {
									Settings.getInstance(mContext).setLastTopic(mCode, topicName);
									if (bundle != null) bundle.putString("topic", topicName);
									loadFragments(bundle);
									break;
								}
							}
						}
					}
				};
				showLoadingBox();
				String email = Settings.getInstance(this).getUserEmail();
				mFeedMan.pullTopics(mCode, email, remoteOperationListener);
			} else {
				loadFragments(bundle);
			}
		}
	}

	/**
	 * Builds a new single-page fragment list and adapter on each call, and rebinds the pager to
	 * them.
	 */
	protected void loadFragments(Bundle args) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		try {
			// commit throws IllegalStateException once state is saved; the TopicFragment is then
			// skipped but the pager is still set up. A TopicFragment restored with the screen is
			// replaced.
			ft.replace(R.id.profil_container, TopicFragment.newInstance(
					R.string.comments, R.mipmap.ic_action_home, args));
			ft.commit();
		} catch (IllegalStateException ex) {
			// do nothing
		}

		mFragments = new ArrayList<>();
		BaseFragment commentsFragment = CommentsFragment.newInstance(
				R.string.comments, R.mipmap.ic_action_home, args);
		// The pager shows a CommentsFragment restored with the screen instead of a new one.
		for (Fragment restored : fragmentManager.getFragments())
			if (restored instanceof CommentsFragment) commentsFragment = (BaseFragment) restored;
		mFragments.add(commentsFragment);
		mCommentsFragment = (CommentsFragment)commentsFragment;

		mAdapter = new TopicAdapter(getSupportFragmentManager(), mFragments);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int i) {
				setUpTabStrip(i);
				String title = getString(mFragments.get(i).getTitle());
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		// Highlights position 0, the only page.
		setUpTabStrip(0);
	}

	/**
	 * The selected entry gets full alpha (255) and every other entry gets 64, about a quarter;
	 * each span must hold an ImageSpan at its first character.
	 */
	public void setUpTabStrip(int i) {
		for (int key : mTabsIcon.keySet()) {
			SpannableStringBuilder span = mTabsIcon.get(key);
			ImageSpan[] imageSpans = span.getSpans(0, 1, ImageSpan.class);
			Drawable d = imageSpans[0].getDrawable();

			if (key == i) {
				mIntSelPos = key;
				d.setAlpha(255);
			} else {
				d.setAlpha(64);
			}
		}
	}

	/**
	 * Every page title is the current room, whatever the position.
	 */
	class TopicAdapter extends FragmentPagerAdapter {
		private List<BaseFragment> mFragments;

		public TopicAdapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			mFragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Settings settings = Settings.getInstance(mContext);
			return settings.getLastTopic(mCode);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (mMyProfile)
			getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_profile) {
			editProfile();
		}

		switch (id)
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void handleMessage(int what, Bundle args)
	{
		Message message = msgHandler.obtainMessage();
		message.what = what;
		message.setData(args);
		msgHandler.sendMessage(message);
	}
}
