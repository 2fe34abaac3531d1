/*
 * Adds a FeedSelectionFragment only on first creation and passes it the last selected code from
 * Settings; on recreation the fragment manager restores it. The toolbar gets a back arrow and a
 * custom title, and the home item goes back. In onDestroy the code is read from Settings again, so
 * any change made while the screen was open is used. FeedUpdateService then runs doUpdate with
 * "all" and true, but only if its instance exists.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.FeedSelectionFragment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

/**
 * Hosts the feed selection fragment and refreshes the feeds
 * of the last selected code when closed.
 *
 */

public class FeedSelectionActivity extends AppCompatActivity {

    Toolbar toolbar;
    String mCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_selection);

        // Without this check each rotation would add a second fragment on top of the restored one.
        if (savedInstanceState == null) {

            Fragment fragment = new FeedSelectionFragment();
            Bundle bundle = new Bundle();
            // The fragment receives the last selected code under "code".
            mCode = Settings.getInstance(FeedSelectionActivity.this).getLastSelectedCode();
            bundle.putString("code", mCode);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView textViewTb = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textViewTb.setText(R.string.title_activity_feed_selection);

        ViewUtilities.updateStatusBarColor(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Home is handled by going back, and the item is then still passed to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Re-read rather than taken from mCode, which stays null after recreation. onDestroy also
        // runs on configuration changes, so a rotation triggers an update too.
        mCode = Settings.getInstance(FeedSelectionActivity.this).getLastSelectedCode();

        if (FeedUpdateService.getInstance() != null)
            FeedUpdateService.getInstance().doUpdate(mCode, "all", true);

    }

}
