/*
 * Lists previously read articles by handing the intent's extras, plus a feed number of 1 and the
 * library row layout, to a FeedsFragment. The title comes from "feed_category" when it is present.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.afriquelive.fragments.FeedsFragment;
import com.sellenor.afriquelive.premium.R;

/**
 * The articles read before: the locally stored feed list ("feed_code", "feed_category") in a
 * FeedsFragment.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Bundle extras = getIntent().getExtras();
        // An empty bundle keeps the lookups below from failing; they then return null and the
        // default title is used.
        if (extras == null) extras = new Bundle();
        String category = extras.getString("feed_category");
        setTitle(category != null ? category : getString(R.string.history));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            // A copy, so adding the fragment's arguments leaves the intent's extras as they were.
            Bundle args = new Bundle(extras);
            args.putInt("feed_number", 1);
            args.putInt("layout_view", R.layout.fragment_feed_lib);
            Fragment fragment = Fragment.instantiate(this, FeedsFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.history_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen.
        finish();
        return true;
    }
}
