/*
 * Shows one article from the launch extras (category, url, title, code) in a NestedWebView with a
 * progress bar, and a comments area beneath it. onCreate wires the views and posts message 3,
 * which loads the URL and binds the comment input. Each time a page finishes, message 13 is posted
 * a second later to refresh the comment count and install a CommentsFragment. The comment count is
 * read from Settings, keyed by the article title, and a sent comment goes through
 * sendArticleComment. Without extras the activity finishes at once.
 */
package com.sellenor.afriquelive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.NestedWebView;
import com.sellenor.afriquelive.utils.Utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Web Activity to load the feed details,
 * never included in the tabs of main activity
 *
 */

public class FeedWebActivity extends BaseActivity {

    private static final String TAG = FeedWebActivity.class.getCanonicalName();
    private NestedWebView mWebView;
    private String mCategory;
    private String mUrl;
    private String mTitle;
    Toolbar toolbar;
    TextView tvMainTitle;
    private ProgressBar progressBar;

    FrameLayout mCommentContainer;

    protected FancyButton vCommentCount;
    protected TextView vCommentIcon;
    protected EditText vMessageEdit;

    TextView mRelatedComments;
    protected FancyButton mSendMsg;

    /**
     * Assigned only in the extras branch of onCreate; the comment methods dereference it without a
     * null check.
     */
    private Settings mSettings = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which fixes the window features; setHideProgress
        // later clears this indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_feed_web);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);


        if (toolbar != null)
            tvMainTitle = (TextView) toolbar.findViewById(androidx.core.R.id.title);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mCategory = extras.getString("category");
            mUrl = extras.getString("url");
            mTitle = extras.getString("title");
            mCode = extras.getString("code");

            //Set the wording
            if (mCategory != null && tvMainTitle != null) {

                tvMainTitle.setText(Utils.capitalizeFirst(mCategory));
            }

            if (mTitle == null) {

                onBackPressed();
            }

            // Get the web view and set client and settings
            mWebView = (NestedWebView) findViewById(R.id.webview);
            progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
            mWebView.setWebChromeClient(new ArticleWebChromeClient());
            mWebView.setWebViewClient(new MyCustomWebViewClient());


            //Set the comment views
            mCommentContainer = (FrameLayout) findViewById(R.id.profil_container);
            vCommentCount = (FancyButton) findViewById(R.id.comment_count);
            vCommentIcon = (TextView) findViewById(R.id.chatMsgIcon);
            vMessageEdit = (EditText) findViewById(R.id.editTextMessage);

            // Focus must be reachable by touch so that the focus listener set in setCommentCount
            // can show the send button.
            vMessageEdit.setFocusable(true);
            vMessageEdit.setFocusableInTouchMode(true);

            mSendMsg = (FancyButton) findViewById(R.id.buttonSend);

            mRelatedComments = (TextView) findViewById(R.id.RelatedComments);


            // Get the setting instance
            mSettings = Settings.getInstance(FeedWebActivity.this);


            //Load the web
            msgHandler.sendEmptyMessage(3);

        } else {

            // With no extras, mWebView and the comment views are never found, and the activity
            // closes.
            finish();
        }


    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Looks up the platform action bar title by name; when no such view exists, tvTitle is
        // null and only super.setTitle takes effect.
        int resId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView tvTitle = (TextView) getWindow().findViewById(resId);

        // The font is loaded from assets on every call, even when no title view is found.
        Typeface fn = Typeface.createFromAsset(getAssets(),"fonts/Light.ttf");
        if(tvTitle!=null){

            tvTitle.setTypeface(fn);
            tvTitle.setTextSize(19);
            tvTitle.setTextColor(Color.parseColor("#ffffff"));

        }

    }

    /**
     * Shows the comment container with a CommentsFragment for this code and title. Each call
     * replaces the one before; the call comes from message 13, which follows each page finish.
     */
    private void loadCommentViews() {

        // Null-checked because the profil_container view may be absent from the layout.
        if (mCommentContainer != null)
            mCommentContainer.setVisibility(View.VISIBLE);


        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        args.putString("code", mCode);
        args.putString("topic", mTitle);
        args.putBoolean("showTitle", true);

        try {

            // commit throws IllegalStateException once state has been saved, which a delayed
            // message 13 can hit after onPause; the catch drops that update without a crash.
            mCommentsFragment = CommentsFragment.newInstance(R.string.comments, R.mipmap.ic_action_dialog, args);
            fragmentTransaction.replace(R.id.profil_container, mCommentsFragment);
            fragmentTransaction.commit();

        } catch (IllegalStateException e) {
        }
    }


    private void scrollToComments() {


        FrameLayout layout = findViewById(R.id.profil_container);
        NestedScrollView mFeedNestedScrollView = (NestedScrollView) findViewById(R.id.feedNestedScrollView);

        if (mFeedNestedScrollView != null) {

            // Scrolls to the container's top offset within its parent view.
            mFeedNestedScrollView.smoothScrollTo(0, layout.getTop());

        }

    }


    @Override
    public void updateCommentCountView() {

        // The count is stored as a string; when it is null or "0" the method returns and leaves
        // the views as they were.
        String commentCount = mSettings.getCommentCount(mTitle);

        if (commentCount == null || commentCount.equals("0"))
            return;

        vCommentCount.setText(commentCount);

        // Each call installs fresh listeners, replacing those from the call before, so repeated
        // page finishes don't stack them.
        vCommentCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                scrollToComments();
            }
        });

        vCommentCount.setVisibility(View.VISIBLE);

        vCommentIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                scrollToComments();
            }
        });
    }

    private void setCommentCount() {

        updateCommentCountView();

        vMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the send button and hides the count and icon; losing focus
                // restores them through resetCommentViews.
                if (hasFocus) {

                    mSendMsg.setVisibility(View.VISIBLE);

                    mSendMsg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String msg = vMessageEdit.getText().toString();
                            // When sendArticleComment returns false, the text and the keyboard
                            // stay, so the message can be sent again.
                            if (!sendArticleComment(mTitle, msg)) {

                                return;
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vMessageEdit.getWindowToken(), 0);

                            if (vMessageEdit != null)
                                vMessageEdit.setText("");

                            // Called directly because clearing the text does not remove focus, so
                            // the focus listener would not reset the views.
                            resetCommentViews();

                        }
                    });

                    vCommentCount.setVisibility(View.GONE);
                    vCommentIcon.setVisibility(View.GONE);


                } else {

                    resetCommentViews();

                }
            }
        });
    }

    private void resetCommentViews() {

        mSendMsg.setVisibility(View.GONE);

        // Same rule as in updateCommentCountView: the count is shown only when it is non-null and
        // not "0".
        String commentCount = mSettings.getCommentCount(mTitle);

        if (commentCount != null && !commentCount.equals("0"))
            vCommentCount.setVisibility(View.VISIBLE);
        else
            vCommentCount.setVisibility(View.GONE);

        vCommentIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause()
    {

        super.onPause();
    }

    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clearing focus fires the focus listener with false, which hides the send button when the
        // edit box held focus before the pause.
        vMessageEdit.clearFocus();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }


    private void loadFeed() {

        // Needed for JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The page's progress and finish events reach the two client classes set in onCreate.
        mWebView.loadUrl(mUrl);
    }

    /**
     * Bound to the main thread, so both cases touch views directly.
     */
    final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Load the article
                case 3:

                    // Binds the comment input right after the load starts, before the page
                    // finishes.
                    loadFeed();
                    setCommentCount();
                    break;

                // Page finished, show the comments
                case 13:

                    // Refreshes the count, since it may have changed, and then rebuilds the
                    // comments fragment.
                    setCommentCount();
                    loadCommentViews();
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.feed_web_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // super runs first and its result is ignored; this method returns false for every item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.action_share:

                share();
                break;

        }

        return false;
    }

    private void share() {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/html");
        // Html.fromHtml turns the anchor into text with a link span, so the receiving app gets the
        // title as linked text rather than raw markup.
        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + mUrl + " \">" + mTitle + "</a>"));

        startActivity(Intent.createChooser(share, "Share this page using"));
    }

    //Called when the page has finished loading to remove the progress
    public void setHideProgress() {

        this.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onBackPressed() {

        // WebView.onPause is called through reflection; each failure, including a null mWebView on
        // the no-extras path, is caught and ignored.
        super.onBackPressed();

        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        } catch (NullPointerException ne) {
        }


        if (vMessageEdit != null)
            vMessageEdit.clearFocus();

        // finish is called explicitly after the default back handling.
        FeedWebActivity.this.finish();
    }


    // Need to override some methods in WebViewClient class
    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each link opens inside this WebView instead of being handed to another app.
            view.loadUrl(url);              // Tell the WebView to load the URL.
            return true;                    // Tell WebView you have handled the URL.

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setHideProgress();

            // Each page finish, including every further link followed, posts another message 13,
            // so the count and the comments fragment are rebuilt for each page.
            msgHandler.sendEmptyMessageDelayed(13, 1000);

        }

    }

    // Shows the page loading progress
    private class ArticleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress){

            // Shows the bar again when a new load reports progress below 100, for example 30 after
            // an earlier page had hidden it at 100.
            if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            progressBar.setProgress(progress);
            // At 100 the bar hides until the next load starts.
            if(progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }
    }

}
