/*
 * Hosts a DSLVFragment configured from fixed fields: no headers or footers, dragging and sorting
 * on, removal off. An optional code string from the intent extras is also passed on. The fragment
 * is placed in R.id.container under a tag, and setTitle restyles the platform action bar title
 * when that view can be found.
 */
package com.sellenor.afriquelive;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sellenor.afriquelive.fragments.DSLVFragment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

/**
 * Hosts a drag-sort list fragment.
 */
public class ShuffleActivity extends FragmentActivity {

	private String mTag = "shuffleTag";
	private int mNumHeaders = 0;
	private int mNumFooters = 0;
	private int mDragStartMode = 1;
	private boolean mRemoveEnabled = false;
	private int mRemoveMode = 1;
	private boolean mSortEnabled = true;
	private boolean mDragEnabled = true;
	private String mCategory = null;
	private Fragment fragment;
	
	private String mCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras(); 
		if (b!=null) mCode = b.getString("code");
		setContentView(R.layout.activity_shuffle);
		fragment = getNewDslvFragment();
		// replace, not add, so after recreation the restored fragment in the container is swapped
		// for the new one instead of being stacked under it.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, mTag).commit();
		setTitle(getString(R.string.title_activity_shuffle));
		ViewUtilities.updateStatusBarColor(this);
		
	}

	/**
	 * The settings are written straight onto the fragment's public fields after newInstance, so
	 * they must be set before the fragment is committed.
	 */
	private Fragment getNewDslvFragment() {
		DSLVFragment f = DSLVFragment.newInstance(this, mNumHeaders, mNumFooters);

		f.removeMode = mRemoveMode;
		f.removeEnabled = mRemoveEnabled;
		f.dragStartMode = mDragStartMode;
		f.sortEnabled = mSortEnabled;
		f.dragEnabled = mDragEnabled;
		f.mCategory = mCategory;
		f.mCode = mCode;

		return f;
	}
	
	@Override
	public void setTitle(CharSequence title) {
	    super.setTitle(title);
	    // If the system has no such id or the window does not contain that view, the method
	    // returns after the plain title change and keeps the default styling.
	    int actionBarTitleViewId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	    TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitleViewId);
	    if (actionBarTitleView == null)
	    	return;
	    actionBarTitleView.setTextColor(Color.parseColor("#99ac18"));
	    actionBarTitleView.setTextSize(17f);
	    // The typeface is loaded from assets again on every setTitle call.
	    Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
	    if (actionBarTitleView!=null) actionBarTitleView.setTypeface(myTypeface);	
	}	
}
