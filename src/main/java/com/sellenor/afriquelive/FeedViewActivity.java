/*
 * Shows one article passed in intent extras, both on first launch and when a new intent reaches
 * the running activity; both paths go through showArticle. showArticle fills the header views,
 * loads the image, points the read button at FeedWebActivity with the url, title, category and
 * country code, and adds a RelatedFeedsFragment when the article has tags. It also records from
 * each intent whether pressing back should close the whole task, which onBackPressed checks later.
 */
package com.sellenor.afriquelive;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RelatedFeedsFragment;
import com.sellenor.afriquelive.premium.R;
import com.squareup.picasso.Picasso;

/**
 * One article, opened from a list or a notification: its image, titles, date and text, a button
 * that reads the whole page (FeedWebActivity) and the related articles when tags are given.
 */
public class FeedViewActivity extends AppCompatActivity {

    /**
     * Re-read from the "DieOnDestroy" extra by every showArticle call, so it always follows the
     * article being shown.
     */
    private boolean mDieOnDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The related list is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, which is kept rather than replaced.
        showArticle(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later recreation, which reads getIntent in onCreate,
        // shows this article and not the first one.
        setIntent(intent);
        showArticle(intent, true);
    }

    private void showArticle(Intent intent, boolean addRelated) {
        Bundle extras = intent.getExtras();
        // With no extras there is nothing to show, so the activity closes at once.
        if (extras == null) {
            finish();
            return;
        }
        mDieOnDestroy = extras.getBoolean("DieOnDestroy", false);
        final String title = extras.getString("title");
        final String link = extras.getString("link");
        // stringExtra turns a missing, non-string or empty value into null, so the fallbacks below
        // apply; for example an empty "code" falls back to the code from Settings.
        final String category = stringExtra(extras, "category");
        String code = stringExtra(extras, "code");
        if (code == null) code = Settings.getInstance(this).getLastSelectedCode();
        // A final copy of code, because the click listener below must capture it.
        final String articleCode = code;

        setTitle(category != null ? category : getString(R.string.newspapers));
        setText(R.id.feed_maintitle, extras.getString("maintitle"));
        setText(R.id.feed_title, title);
        setText(R.id.feed_pubdate, extras.getString("pubdate"));
        String description = extras.getString("description");
        TextView desc = findViewById(R.id.feed_description);
        // The description is rendered as HTML; a null one clears the text.
        desc.setText(description != null ? Html.fromHtml(description) : "");

        ImageView image = findViewById(R.id.feed_image);
        String imageUrl = extras.getString("image");
        if (imageUrl != null && !imageUrl.equals("")) {
            image.setVisibility(View.VISIBLE);
            Picasso.with(this).load(imageUrl).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        View read = findViewById(R.id.feed_read);
        // The listener is set either way, but the button stays hidden when there is no link.
        read.setVisibility(link != null && !link.equals("") ? View.VISIBLE : View.GONE);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent web = new Intent(FeedViewActivity.this, FeedWebActivity.class);
                web.putExtra("url", link);
                web.putExtra("title", title);
                web.putExtra("category", category);
                web.putExtra("code", articleCode);
                startActivity(web);
            }
        });

        String tags = extras.getString("tags");
        // addRelated is false after recreation, and empty or missing tags add nothing.
        if (addRelated && tags != null && !tags.equals("")) {
            Bundle b = new Bundle();
            b.putString("tags", tags);
            b.putString("code", articleCode);
            b.putString("category", category);
            try {
                // Long.parseLong also throws NumberFormatException on null, so a missing or
                // non-numeric id ("abc") is simply left out of the bundle, while "123" is stored
                // as 123L.
                b.putLong("id", Long.parseLong(extras.getString("id")));
            } catch (NumberFormatException e) {
            }
            RelatedFeedsFragment related = RelatedFeedsFragment.newInstance(R.string.see_more, 0, b);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.related_container, related).commit();
        }
    }

    private static String stringExtra(Bundle extras, String key) {
        Object v = extras.get(key);
        return v instanceof String && !((String) v).equals("") ? (String) v : null;
    }

    /**
     * An empty or null text also hides the view, so no blank row is left in the layout.
     */
    private void setText(int id, String text) {
        TextView tv = findViewById(id);
        tv.setText(text != null ? text : "");
        tv.setVisibility(text != null && !text.equals("") ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so the close-the-task rule applies to it too.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Opened on its own (a notification or a finished list): closing it ends its task.
        if (mDieOnDestroy && isTaskRoot()) {
            finishAndRemoveTask();
            return;
        }
        super.onBackPressed();
    }
}
