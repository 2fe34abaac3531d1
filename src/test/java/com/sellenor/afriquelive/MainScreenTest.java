/*
 * Runs the main screen, FragmentsController, for Senegal under Robolectric, with TestBackend
 * started before each test. launch stores the country and opens the activity through a controller
 * kept in a field, so tearDown can take it down after each test. Helpers read the fragment in
 * home_container, its category grid, the bottom bar and the drawer rows. Tests cover taps on home
 * rows while lists refresh, tile order and targets, discover channels, tab selection with back
 * presses, drawer rows, exit while playing, sign-in and profile from the drawer, and trend
 * filtering, with stored trends used when offline.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.fragments.DiscoverHomeFragment;
import com.sellenor.afriquelive.fragments.DiscoverStationFragment;
import com.sellenor.afriquelive.fragments.HomeFragment;
import com.sellenor.afriquelive.fragments.NewsTabFragment;
import com.sellenor.afriquelive.fragments.StationFindFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.UsersFragment;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.premium.R;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set only by launch. It stays null for a test that never launches, which is why tearDown
     * checks it.
     */
    private ActivityController<FragmentsController> mController;
    private FragmentsController mFc;

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** The screen's fragments leave the event bus, as when the user leaves the app and it ends. */
    @After
    public void tearDown() {
        // pause, stop and destroy run in lifecycle order; destroying the activity is what takes
        // the fragments off the event bus.
        if (mController != null) mController.pause().stop().destroy();
    }

    /** Opens the main screen for Senegal as CountryActivity.loadCountryMedia does; waits for the home grid. */
    private void launch() {
        Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("sn");
        Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCountryName("Senegal");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentsController.class)
                .putExtra("code", "sn").putExtra("country_name", "Senegal");
        mController = Robolectric.buildActivity(FragmentsController.class, intent).setup();
        mFc = mController.get();
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the home fragment exists, its grid has an adapter and at least one
                // tile is laid out. top() is checked first because grid() reads top().getView().
                return top() != null && grid().getAdapter() != null && grid().getChildCount() > 0;
            }
        }));
    }

    private Fragment top() {
        return mFc.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /**
     * Valid only while the top fragment's view contains categoryList; used for the home grid and
     * the discover grid alike.
     */
    private RecyclerView grid() {
        return top().getView().findViewById(R.id.categoryList);
    }

    /**
     * The position is a child index among laid-out tiles, which equals the adapter position only
     * while the grid is not scrolled.
     */
    private String tileName(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.categorie_name)).getText().toString();
    }

    private void tapTab(int id) {
        mFc.findViewById(R.id.BottomNavigation).findViewById(id).performClick();
        // Each tab tap is followed by a short settle, so the fragment swap it starts has run
        // before top() is read.
        TestBackend.settle(100);
    }

    private int selectedTab() {
        return ((BottomNavigation) mFc.findViewById(R.id.BottomNavigation)).getSelectedIndex();
    }

    private void tapDrawerRow(int row) {
        ListView list = mFc.findViewById(R.id.navList);
        // The drawer list has a header at position 0, so drawer row n is at position n + 1 with id
        // n. getView builds a fresh row view just for the click.
        list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aHomeRowTappedWhileItsListRefreshesOpensNothing() {
        Station heard = new Station();
        heard.setName("Heard FM");
        heard.setUrl("http://127.0.0.1:1/heard.wav");
        heard.setCountry("sn");
        // Storing a last-heard station fills the recent list, the second list whose first row is
        // tapped below.
        new MyStationDao(RuntimeEnvironment.getApplication()).setListenLast(heard);
        launch();
        final RecyclerView mostRead = mFc.findViewById(R.id.mostReadList);
        final RecyclerView recent = mFc.findViewById(R.id.list);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mostRead.getChildCount() > 0 && recent.getChildCount() > 0;
            }
        }));
        // Empties the queue of started activities, so the later null check sees only what the taps
        // start.
        while (nextStarted() != null) { }
        for (RecyclerView list : new RecyclerView[]{grid(), recent, mostRead}) {
            // Each first row is tapped right after its adapter is told the data changed. Neither
            // the three taps nor the settle may start an activity or replace HomeFragment.
            list.getAdapter().notifyDataSetChanged();
            list.getChildAt(0).performClick();
        }
        TestBackend.settle(100);
        assertEquals(null, nextStarted());
        assertTrue(top() instanceof HomeFragment);
    }

    @Test
    public void homeShowsChannelsAndMostViewedAndATileOpensItsChannel() {
        launch();
        final RecyclerView mostRead = mFc.findViewById(R.id.mostReadList);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mostRead.getAdapter() != null && mostRead.getChildCount() > 0;
            }
        }));
        // the server's most viewed Senegal article comes first
        assertEquals("Lions prepare for qualifiers",
                ((TextView) mostRead.getChildAt(0).findViewById(R.id.titleShort)).getText().toString());
        // CHANNELS order: AL1, then AL7 as the update stored the country's TVs
        assertEquals("Radios of Senegal", tileName(grid(), 0));
        assertEquals(mFc.getString(R.string.tvs), tileName(grid(), 1));
        // the glyph sits above the name, not over it
        View tile = grid().getChildAt(0);
        // Compares the laid-out edges: the name's top at or below the glyph's bottom means the two
        // do not overlap.
        assertTrue(tile.findViewById(R.id.categorie_name).getTop() >= tile.findViewById(R.id.categorie_glyph_img).getBottom());
        grid().getChildAt(0).performClick();
        TestBackend.settle(100);
        assertTrue(top() instanceof StationFragment);
        // The tile's category code reaches StationFragment in the "param2" bundle of its
        // arguments, as "catCode".
        assertEquals("AL1", ((StationFragment) top()).getArguments().getBundle("param2").getString("catCode"));
    }

    @Test
    public void withoutStoredTvsNoTvTileAndDiscoverOpensItsChannels() {
        // a second launch: channels known, no update due, no TV stored
        CountryFeed channel = new CountryFeed();
        channel.setTitle("Dakar Actu");
        channel.setLink(Config.BASE_URL + "rss/sn-actu.rss");
        channel.setCategory("news");
        // One stored news channel plus a last update of now means launch has channels to show
        // without a fresh update.
        new MyCountryFeedDao(RuntimeEnvironment.getApplication()).updateFromServer("sn", new CountryFeed[]{channel});
        Settings.getInstance(RuntimeEnvironment.getApplication()).setLastUpdate(System.currentTimeMillis());
        Station heard = new Station();
        heard.setName("Heard FM");
        heard.setUrl("http://127.0.0.1:1/stream/heard.wav");
        heard.setCountry("sn");
        new MyStationDao(RuntimeEnvironment.getApplication()).setListenLast(heard);
        launch();
        // The item type of the grid's second entry is what tells the missing TV tile apart here,
        // not its text.
        assertEquals(2, grid().getAdapter().getItemViewType(1));
        assertEquals(View.VISIBLE, mFc.findViewById(R.id.subtitle).getVisibility());
        // The recent list holds exactly the one station stored above.
        assertEquals(1, ((RecyclerView) mFc.findViewById(R.id.list)).getAdapter().getItemCount());

        ((RecyclerView) mFc.findViewById(R.id.categoryAddList)).getChildAt(0).performClick();
        TestBackend.settle(100);
        assertTrue(top() instanceof DiscoverHomeFragment);
        assertEquals("Most listened", tileName(grid(), 0));
        assertEquals("Random picks", tileName(grid(), 2));
        grid().getChildAt(0).performClick();
        TestBackend.settle(100);
        assertTrue(top() instanceof DiscoverStationFragment);
    }

    @Test
    public void bottomBarTabsAndBackPressesKeepTheSelection() {
        launch();
        tapTab(R.id.action_buttom_second);
        assertTrue(top() instanceof NewsTabFragment);
        // Indices of the bottom bar: the news tab is 1, the find tab 2, the users tab 4 and home
        // 0, as the later checks show.
        assertEquals(1, selectedTab());
        tapTab(R.id.action_buttom_find_station);
        assertTrue(top() instanceof StationFindFragment);
        tapTab(R.id.action_buttom_users);
        assertTrue(top() instanceof UsersFragment);
        assertEquals(4, selectedTab());
        mFc.onBackPressed();
        TestBackend.settle(100);
        // Back from the users tab must restore both the find fragment and its selected index of 2,
        // so the bar follows the back stack.
        assertTrue(top() instanceof StationFindFragment);
        assertEquals(2, selectedTab());
        tapTab(R.id.action_buttom_home);
        assertTrue(top() instanceof HomeFragment);
        assertEquals(0, selectedTab());
    }

    @Test
    public void drawerRowsOpenHistoryAndAbout() {
        launch();
        while (nextStarted() != null) { }
        tapDrawerRow(4);
        // Drawer row 4 starts HistoryActivity, and row 8 below shows AboutDialog instead of
        // starting an activity.
        assertEquals(HistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapDrawerRow(8);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    }

    @Test
    public void exitAsksWhilePlayingAndEndsAtOnceWhenIdle() {
        launch();
        String url = Config.BASE_URL + "stream/dakar-soleil.wav";
        // Registers the stream with a 600000 ms duration and no preparation delay, so the shadow
        // player can be started without a real stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        mFc.getPlayer().sendPlaySignal(url);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mFc.isPlaying();
            }
        }));
        tapDrawerRow(9);
        // While playing, row 9 asks first; the negative button keeps the activity alive.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mFc.getString(R.string.exit_app), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(mFc.isFinishing());
        mFc.getPlayer().sendStopSignal();
        tapDrawerRow(9);
        // Once stopped, the same row finishes the activity at once with no dialog.
        assertTrue(mFc.isFinishing());
    }

    @Test
    public void drawerAvatarOpensSignInThenTheProfile() {
        launch();
        while (nextStarted() != null) { }
        View header = ((ListView) mFc.findViewById(R.id.navList)).getChildAt(0);
        View avatar = header.findViewById(R.id.avatar);
        avatar.performClick();
        assertEquals(FirebaseUIActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With account access stored, the same avatar tap opens the profile instead of sign-in.
        Settings.getInstance(mFc).setAccountAccess(true);
        avatar.performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
        // a new user's nickname label asks for the account permission, then opens the profile
        TextView nickname = (TextView) ((ViewGroup) header.findViewById(R.id.header_tag_group)).getChildAt(0);
        assertEquals(mFc.getString(R.string.nickname), nickname.getText().toString());
        nickname.performClick();
        // The nickname tap asks for permission with request code 133. The test grants GET_ACCOUNTS
        // and delivers the result under the same code by hand, as Robolectric does not answer the
        // request itself.
        assertEquals(133, shadowOf(mFc).getLastRequestedPermission().requestCode);
        shadowOf(mFc.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        mFc.onRequestPermissionsResult(133, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        while (nextStarted() != null) { }
        nickname.performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void trendTapShowsTheNewsHoldingItsTag() {
        launch();
        DrawerLayout drawers = mFc.findViewById(R.id.drawer_layout);
        final ListView trends = mFc.findViewById(R.id.navListRight);
        // The trends drawer is locked closed on home and unlocked once the news tab is shown.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(trends));
        tapTab(R.id.action_buttom_second);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(trends));
        // The news tab's fragment is read from the static mFeedFragments list, the map at index 0
        // under "Fragment".
        final RecyclerView news = ((Fragment) FragmentsController.mFeedFragments.get(0).get("Fragment"))
                .getView().findViewById(R.id.list);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three news items and more than one trend row, the header included, must be
                // present before filtering.
                return news.getAdapter().getItemCount() == 3 && trends.getAdapter().getCount() > 1;
            }
        }));
        // the list's header row is no trend
        trends.performItemClick(trends.getAdapter().getView(0, null, trends), 0, trends.getItemIdAtPosition(0));
        // Row 0 is the header, so the search for the "dakar" trend starts at 1. Its id is passed
        // as row - 1 to skip the header.
        int row = 1;
        while (!"dakar".equals(((Trends) trends.getAdapter().getItem(row)).getTag())) row++;
        trends.performItemClick(trends.getAdapter().getView(row, null, trends), row, row - 1);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the trend tap, only the 2 news items holding that tag are left of the 3.
                return news.getAdapter().getItemCount() == 2;
            }
        }));
        // offline on the next launch, the drawer shows the trends stored for the country
        mController.pause().stop().destroy();
        // The first screen is destroyed before the backend is made unreachable, so on the second
        // launch the trends can come only from what the first run stored.
        TestBackend.unreachable();
        launch();
        final ListView stored = mFc.findViewById(R.id.navListRight);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored.getAdapter() != null && stored.getAdapter().getCount() > 1;
            }
        }));
    }
}
