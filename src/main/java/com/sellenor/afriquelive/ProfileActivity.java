/*
 * Shows a user profile as a header fragment plus a two-page ViewPager. The header is either the
 * own or the public profile; the pages are a playlist and uploads, with unselected tab icons
 * dimmed. onCreate reads UserComment, code and myProfile from the saved state, or else from the
 * intent extras, and hands that same Bundle to all three fragments. About four seconds later
 * msgAdsHandler requests an interstitial, if Settings allows one, and a banner; onDestroy removes
 * that pending message and destroys the banner. Base-class messages are queued into msgHandler,
 * which dispatches on an id stored in the message data.
 */
package com.sellenor.afriquelive;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.MyPlaylistFragment;
import com.sellenor.afriquelive.fragments.MyProfilFragment;
import com.sellenor.afriquelive.fragments.ProfilFragment;
import com.sellenor.afriquelive.fragments.UploadsFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Profile page with media content.
 *
 */
public class ProfileActivity extends BaseActivity {

	
	RelativeLayout mLoadingBox;
	ImageView mHeaderBgIV;
	View mSepLineTop;
	/**
	 * Filled by ProfilAdapter.getPageTitle with one icon span per page position, and read by
	 * setUpTabStrip to change each icon's alpha.
	 */
	Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();
	Toolbar toolbar;

	private ViewPager mViewPager;
	List<BaseFragment> mFragments;


	UserComment mUComment = null;
	/**
	 * Selects which header fragment is added and whether the profile menu is inflated.
	 */
	boolean mMyProfile = false;
	AdRequest adRequest = null;
	MyProfilFragment mMyProfilFragment;
	AdView adView; // ads

	// Pre Show Interstitial Ads //
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile2);
		init();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		Bundle b = null;

		// Saved state wins over intent extras. If the chosen source has no UserComment key, b
		// stays null and every fragment is created with a null Bundle.
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey("UserComment")){				
				mUComment = (UserComment) savedInstanceState.getSerializable("UserComment");
				mCode = savedInstanceState.getString("code");
				b = savedInstanceState;
			}
			if(savedInstanceState.containsKey("myProfile")){
				mMyProfile = savedInstanceState.getBoolean("myProfile");
			}

		} else {
			Bundle extras = getIntent().getExtras(); 
			if (extras!=null){
				if(extras.containsKey("UserComment")){				
					mUComment = (UserComment) extras.getSerializable("UserComment");
					mCode = extras.getString("code");
					b = extras;
				}
				if(extras.containsKey("myProfile")){
					mMyProfile = extras.getBoolean("myProfile");
				}
			}
		}

		loadFragments(b);
		// Delay load of ads
		int delay = 4000;
		// Schedules LOAD_AD at uptime plus 4000 ms; onDestroy removes it, so nothing loads after
		// the activity is gone.
		msgAdsHandler.sendEmptyMessageAtTime(LOAD_AD, SystemClock.uptimeMillis()+ delay);


	}

	@Override
	public void onResume() {
		// Pause and resume are forwarded to the banner only once loadAds has looked it up.
		if (adView!=null)
			adView.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adView!=null)
			adView.pause();
		super.onPause();
	}



	@Override
	protected void onDestroy() {
		msgAdsHandler.removeMessages(LOAD_AD);
		if (adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void init() {		
		// init views
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mLoadingBox = (RelativeLayout) findViewById(R.id.loadingBox);
		mHeaderBgIV = (ImageView) findViewById(R.id.image_header);
	}

	@Override
	public boolean isMyProfile() {
		return mMyProfile;
	}

	/**
	 * Both callbacks hide the loading box whether or not profile data arrived.
	 */
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){

		
		@Override
		public void onGetProfile(Map<?, ?> profileData) {
			hideLoadingBox();
			if (profileData != null) {
				if (profileData.isEmpty()) {
				}else{

				}
			}
		}

		@Override
		public void onGetPublicProfile(Map<?, ?> profileData) {
			hideLoadingBox();

			if (profileData != null) {
				if ( profileData.isEmpty()) {
				}else{
				}
			}
		}



	};

	public ImageView getHeaderBgImageView() {
		return mHeaderBgIV;
	}



	// Handler for asynchronous messages.
	final static int LOAD_AD = 1501;	
	/**
	 * LOAD_AD first requests the interstitial, then sets up the banner; other message codes are
	 * ignored.
	 */
	Handler msgAdsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {


			switch (msg.what) {

			case LOAD_AD:	
				loadAdsInt(false);
				loadAds();
				break;

			default:
				break;
			}
		}
	};	


	private void loadAds() {

		adView = (AdView) findViewById(R.id.adView);

		// The show_ads boolean resource gates the banner here and the interstitial in loadAdsInt.
		boolean show = getResources().getBoolean(R.bool.show_ads);

		if(!show)
			adView.setVisibility(View.GONE);
		else{
			adRequest = getAdRequest();
			if (adView != null)
				adView.loadAd(adRequest);
		}
	}


	/**
	 * Loads an interstitial only when show_ads is true and either Settings says one is due or
	 * force is set. The ad is shown as soon as its listener reports it loaded.
	 */
	public void loadAdsInt(boolean force) {
		boolean showInterstitialAds = getResources().getBoolean(R.bool.show_ads);

		if(!showInterstitialAds)
		{
			return;
		}

		if(mSettings.shouldShowNewsInterstitialAds() || force){
			// A forced load also resets the Settings state that shouldShowNewsInterstitialAds
			// checks.
			if (force) mSettings.resetShowNewsInterstitialAds();
			String interAds = getString(R.string.int_unit_id);
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interAds);
			
			interstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}


				@Override
				public void onAdFailedToLoad(int arg0) {

				}
			});
			// Create ad request.
			  try{

				  AdRequest adRequest = new AdRequest.Builder()
						  .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						  .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
						  .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
						  .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
						  .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
						  .build();


				  // Begin loading your interstitial.
				  interstitialAd.loadAd(adRequest);
			  }catch(Exception e){

			  }
		}
	}


	/**
	 * Reloads the own-profile fragment if one was created, then forwards the update to
	 * FragmentsController when an instance exists.
	 */
	@Override
	public void onProfileUpdate(boolean isMyprofile) {
		if(mMyProfilFragment!=null) mMyProfilFragment.reload();
		if (FragmentsController.getInstance()!= null){
			FragmentsController.getInstance().onProfileUpdate(isMyprofile);
		}
	}


	@Override
	protected void showLoadingBox(){
		// Loading and idle states set different separator colours; each view is changed only if it
		// is non-null.
		if (mSepLineTop != null) mSepLineTop.setBackgroundColor(Color.parseColor("#ff99ac18"));
		if (mLoadingBox!=null) mLoadingBox.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideLoadingBox(){
		if (mLoadingBox!=null) mLoadingBox.setVisibility(View.GONE);
		if (mSepLineTop != null) mSepLineTop.setBackgroundColor(Color.parseColor("#161616"));
	}



	/**
	 * The header fragment goes into profil_container through a transaction, while the two pager
	 * fragments are supplied through ProfilAdapter.
	 */
	protected void loadFragments(Bundle b) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if(mMyProfile){
			mMyProfilFragment = MyProfilFragment.newInstance(R.string.title_my_profile, R.mipmap.ic_action_home, b);
			ft.add(R.id.profil_container, mMyProfilFragment);
		}else{
			ft.add(R.id.profil_container, ProfilFragment.newInstance(R.string.title_profile, R.mipmap.ic_action_home, b));
		}

		ft.commit();

		mFragments = new ArrayList<BaseFragment>();
		mFragments.add(MyPlaylistFragment.newInstance(R.string.title_playlist,R.mipmap.play_red, b));
		mFragments.add(UploadsFragment.newInstance(R.string.title_media,R.mipmap.ic_media, b));

		ProfilAdapter adapter = new ProfilAdapter(
				getSupportFragmentManager(), mFragments);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setUpTabStrip(position);
				String pageTitle = getString(mFragments.get(position)
						.getTitle());
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
		});
		// If the pager has not asked for titles yet, mTabsIcon is empty and this does nothing.
		// getPageTitle then dims against mIntSelPos, which starts at 0.
		setUpTabStrip(0);
	}

	int mIntSelPos =0;
	/**
	 * Example: selecting page 1 with icons cached for 0 and 1 sets icon 0 to alpha 64 and icon 1
	 * to alpha 255, and stores 1 in mIntSelPos.
	 */
	public void setUpTabStrip(int intSelPos) {
		Iterator<Integer> iter = mTabsIcon.keySet().iterator();
		while (iter.hasNext()) {
			Integer position = iter.next();
			SpannableStringBuilder ssb = mTabsIcon.get(position);
			// Takes the first ImageSpan in the single-character builder; getPageTitle always sets
			// exactly one there.
			Drawable dra = ssb.getSpans(0, 1, ImageSpan.class)[0]
					.getDrawable();
			if (position != intSelPos)
				dra.setAlpha(64);
			else {
				mIntSelPos = position;
				dra.setAlpha(255);
			}
		}
		
	}


	/**
	 * Serves the activity's fragment list by position; the page count is the list size.
	 */
	class ProfilAdapter extends FragmentPagerAdapter {
		private List<BaseFragment> mFragments;

		public ProfilAdapter(FragmentManager fm,
				List<BaseFragment> fragments) {
			super(fm);
			mFragments = fragments;
		}

		@Override
		public Fragment getItem(int pos) {
			return mFragments.get(pos);
		}

		/**
		 * Builds an icon span for the page and caches it in mTabsIcon so setUpTabStrip can later
		 * change its drawable's alpha, but returns only the text title.
		 */
		@Override
		public CharSequence getPageTitle(int pos) {
			String title = getString(mFragments.get(pos).getTitle()); 
			SpannableStringBuilder ssb = new SpannableStringBuilder( " " );
			int titleIcon = mFragments.get(pos).getTitleIcon();
			// dim the icon of non-selected tabs
			Drawable dra = ResourcesCompat.getDrawable(
					getResources(), titleIcon, null);
			// An ImageSpan drawable needs bounds to be drawn; the intrinsic size is used.
			dra.setBounds(0, 0, dra.getIntrinsicWidth(), dra.getIntrinsicHeight());
			dra.setAlpha(255);

			if(pos!= mIntSelPos)
				dra.setAlpha(64);

			ssb.setSpan(new ImageSpan(dra, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTabsIcon.put(pos, ssb);
			return title;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}

	

	/**
	 * Only the own profile gets the menu containing action_profile.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(mMyProfile)
			getMenuInflater().inflate(R.menu.menu_profile, pMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Home triggers back navigation and action_profile opens editProfile. Both cases still
		// fall through to the superclass, whose result is returned.
		switch (id){

			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_profile:
				editProfile();
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The id is copied into msg.what, but msgHandler switches on the MSG_ID int inside the data
	 * Bundle, so callers must put it there too.
	 */
	@Override
	protected void handleMessage(int messageId, Bundle data) {

		Message msg = msgHandler.obtainMessage();
		msg.what = messageId;
		msg.setData(data);
		
		msgHandler.sendMessage(msg);
	}
	
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int messageId = msg.getData().getInt("MSG_ID");
			switch (messageId) {


			// Reads the PAYLOAD bundle from the message data.
			case 1000:
				Bundle b = msg.getData().getBundle("PAYLOAD");

				break;

			}



		}
	};	
	
	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}	
}
