/*
 * Robolectric tests for finding stations, favourites, the playlist, the reading history and the
 * recently played row. They run against the local server that TestBackend starts, and check the
 * shown lists, the stored data and what the shared PlaybackService plays. setUp runs before each
 * test: it restarts the server's services and empties FeedManager's now-playing map, so entries
 * from an earlier test cannot satisfy a later wait. Most screen tests call launch first, and every
 * wait polls through TestBackend.await for up to 10 s. The static helpers names and find are also
 * used by TvTest.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** J12 find station, J13 favourites, J14 playlist / history / recent stations. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Set only by launch; tests use it to pause, stop, destroy or restart the main screen.
     */
    private ActivityController<FragmentsController> mController;
    private FragmentsController mFc;

    @Before
    public void setUp() {
        TestBackend.start();
        // The now-playing map is reached through a static call, so it is emptied here; the refresh
        // checks below treat any entry as a new answer.
        FeedManager.getNowPlaying().clear();
    }

    /** Opens Senegal's main screen, once the server's stations are stored. */
    private void launch() {
        // The stored last country and the intent's extras both name Senegal ("sn").
        Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("sn");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentsController.class)
                .putExtra("code", "sn").putExtra("country_name", "Senegal");
        mController = Robolectric.buildActivity(FragmentsController.class, intent).setup();
        mFc = mController.get();
        // The screen counts as ready once the category grid exists and the first page (offset 0)
        // of stored Senegal stations holds at least three. assertTrue fails the test if this is
        // not reached within 10 s.
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mFc.findViewById(R.id.categoryList) != null
                        && new MyStationDao(mFc).getStationByCountry("sn", 0).size() >= 3;
            }
        }));
    }

    static boolean await(Callable<Boolean> condition) {
        return TestBackend.await(condition);
    }

    /**
     * Only attached child views are read, so a RecyclerView's off-screen rows are not listed. A
     * row without station_name falls back to rowTitle, and a row with neither throws a
     * NullPointerException.
     */
    static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.station_name);
            names.add(name != null ? name.getText().toString()
                    : ((TextView) list.getChildAt(i).findViewById(R.id.rowTitle)).getText().toString());
        }
        return names;
    }

    /** The station the shadow player can prepare. */
    static HashMap<String, String> playable(Station station) {
        // The URL is registered with ShadowMediaPlayer as media 600000 ms (ten minutes) long with
        // no preparation delay, so the shadow player can prepare that stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.getUrl()),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        return station.toMap();
    }

    /**
     * Waits until the player's state matches url. With null it waits until nothing plays;
     * otherwise it waits until something plays and the played URL equals url. Example: after a
     * stop, playing(null) holds as soon as isPlaying() turns false.
     */
    static boolean playing(final String url) {
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlaybackService player = PlaybackService.getInstance();
                return player.isPlaying() == (url != null) && (url == null || url.equals(player.getPlayedUrl()));
            }
        });
    }

    /** Types the text in the find tab's search box. */
    private void typeInFind(String text) {
        // The find tab is opened by clicking its bottom button. The 100 ms settle lets the
        // fragment and the toolbar menu be built before the search item is looked up.
        mFc.findViewById(R.id.action_buttom_find_station).performClick();
        TestBackend.settle(100);
        Toolbar toolbar = mFc.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    /** Whether what the stations play now is asked for again in the next 30 s, once earlier answers are in. */
    private static boolean refreshedIn30s() {
        // The first settle lets answers already on their way arrive before the map is emptied;
        // without it, a late answer would refill the map and look like a new refresh.
        TestBackend.settle(300);
        FeedManager.getNowPlaying().clear();
        // Moves the main looper's clock 30 s ahead and runs the work due in that time, so a
        // refresh scheduled every 30 s comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestBackend.settle(300);
        return !FeedManager.getNowPlaying().isEmpty();
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    static void longPress(View view) {
        // Both events share one down time, so they form a single gesture. The 1 s idle between
        // them runs past the long-press time.
        long down = SystemClock.uptimeMillis();
        // Touches the view at (1, 1), with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void findStationListsTypedMatchesWithWhatTheyPlayNow() {
        launch();
        typeInFind("soleil");
        // The find results are read from the fragment's view through its tag "FindFragment".
        final RecyclerView list = mFc.getSupportFragmentManager().findFragmentByTag("FindFragment")
                .getView().findViewById(R.id.list);
        // the row shows the programme the server's metadata gives, not the stored description
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until exactly one row is shown and its description is one of the two
                // programme titles.
                return list.getChildCount() == 1 && Arrays.asList("Mbalax mix", "Journal en wolof").contains(
                        ((TextView) list.getChildAt(0).findViewById(R.id.station_desc)).getText().toString());
            }
        }));
        // Of the stored Senegal stations, only "Dakar Soleil FM" matches "soleil".
        assertEquals(Arrays.asList("Dakar Soleil FM"), names(list));
        // what they play is refreshed every 30 s while the find screen is shown
        TestBackend.settle(300);
        FeedManager.getNowPlaying().clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FeedManager.getNowPlaying().isEmpty();
            }
        }));
        // and not once another tab is shown
        mFc.findViewById(R.id.action_buttom_home).performClick();
        // Once the home tab is shown, moving 30 s ahead brings no entry.
        assertFalse(refreshedIn30s());
    }

    @Test
    public void aFindScreenEndedBeforeItsRefreshIsAnsweredAsksNoMore() {
        launch();
        typeInFind("soleil");
        // the screen ends while the server answers what plays now
        mController.pause().stop().destroy();
        // The screen is destroyed while an answer may still be on its way. refreshedIn30s lets
        // that answer arrive first, then finds that nothing asks again.
        assertFalse(refreshedIn30s());
    }

    @Test
    public void favouritesAreListedAndTheBarStopsAndPlays() {
        launch();
        List<Station> stations = new MyStationDao(mFc).getStationByCountry("sn", 0);
        Settings settings = Settings.getInstance(mFc);
        // Favourites are added with stations 1 and then 0, and both lists must show them in that
        // order: "Radio Teranga", "Dakar Soleil FM".
        settings.addToFavoriteNew(playable(stations.get(1)));
        settings.addToFavoriteNew(playable(stations.get(0)));
        mFc.findViewById(R.id.action_buttom_favorite).performClick();
        TestBackend.settle(100);
        RecyclerView tab = mFc.getSupportFragmentManager().findFragmentByTag("StationFavorites")
                .getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Radio Teranga", "Dakar Soleil FM"), names(tab));

        // FavoritesActivity is built on its own; its rows sit two levels below sub_fragment.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TestBackend.settle(100);
        ViewGroup list = (ViewGroup) ((ViewGroup) favorites.findViewById(R.id.sub_fragment)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        assertEquals(Arrays.asList("Radio Teranga", "Dakar Soleil FM"), names(list));
        // Row 1 is stations.get(0). Tapping it starts PlayerActivity, whose "media" extra is that
        // station's map and carries its URL.
        list.getChildAt(1).performClick();
        Intent player = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        String url = stations.get(0).getUrl();
        assertEquals(url, ((HashMap<?, ?>) player.getSerializableExtra("media")).get("url"));

        // the station the player has: the bar stops it, then plays it again
        PlaybackService.getInstance().sendPlaySignal(url);
        assertTrue(playing(url));
        favorites.findViewById(R.id.btPlay).performClick();
        assertTrue(playing(null));
        favorites.findViewById(R.id.btPlay).performClick();
        assertTrue(playing(url));
    }

    @Test
    public void playlistPlaysATappedStationAndTheLongPressMenuToo() {
        launch();
        List<Station> stations = new MyStationDao(mFc).getStationByCountry("sn", 0);
        // These favourites are added in the opposite order to the previous test, and the playlist
        // must show them in that order: "Dakar Soleil FM", "Radio Teranga".
        Settings.getInstance(mFc).addToFavoriteNew(playable(stations.get(0)));
        Settings.getInstance(mFc).addToFavoriteNew(playable(stations.get(1)));
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        final ListView list = playlist.findViewById(R.id.radios_list);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        }));
        assertEquals(Arrays.asList("Dakar Soleil FM", "Radio Teranga"), names(list));
        // A tap on position 0 (id 0) must play stations.get(0).
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(playing(stations.get(0).getUrl()));

        // The context menu for the second row opens as the latest AlertDialog; its item 0 must
        // play stations.get(1).
        list.showContextMenuForChild(list.getChildAt(1));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        assertTrue(playing(stations.get(1).getUrl()));
    }

    @Test
    public void historyListsTheReadArticles() {
        // No launch: the test writes two "sn" feeds straight to the database, marks one read, and
        // expects HistoryActivity (LOCAL_CODE, "History") to list only that one.
        MyFeedDao dao = new MyFeedDao(RuntimeEnvironment.getApplication());
        Feed read = new Feed();
        read.setTitle("Read one");
        read.setLink("http://127.0.0.1:1/a");
        read.setCode("sn");
        read.setCategory("news");
        Feed unread = new Feed();
        unread.setTitle("Unread one");
        unread.setLink("http://127.0.0.1:1/b");
        unread.setCode("sn");
        unread.setCategory("news");
        dao.addFeeds(Arrays.asList(read, unread));
        dao.markAsRead(read);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("feed_code", Config.LOCAL_CODE).putExtra("feed_category", "History");
        final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = history.findViewById(R.id.list);
                return list.getChildCount() == 1 && "Read one".equals(
                        ((TextView) list.getChildAt(0).findViewById(R.id.article_title)).getText().toString());
            }
        }));
    }

    @Test
    public void removingARecentStationReloadsTheHomeRow() {
        MyStationDao dao = new MyStationDao(RuntimeEnvironment.getApplication());
        // Both stations are stored as recently heard before the screen starts. Their URLs end in
        // the name's first letter, giving ".../stream/H.wav" and ".../stream/K.wav".
        for (String name : new String[]{"Heard FM", "Kept FM"}) {
            Station heard = new Station();
            heard.setName(name);
            heard.setUrl("http://127.0.0.1:1/stream/" + name.charAt(0) + ".wav");
            heard.setCountry("sn");
            dao.setListenLast(heard);
            // A 20 ms pause between saves, so "Kept FM" is the later of the two.
            TestBackend.settle(20);
        }
        launch();
        final RecyclerView recent = mFc.findViewById(R.id.list);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recent.getChildCount() == 2;
            }
        }));
        // the latest first; a long press opens the "remove" menu, and plays nothing
        while (shadowOf(mFc).getNextStartedActivity() != null) { }
        // Child 1 is "Heard FM", the older entry.
        longPress(recent.getChildAt(1));
        WindowManager wm = mFc.getWindowManager();
        // The popup menu is added as a window; the last view known to the shadow window manager
        // holds it, and find takes its ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        ListView menu = find(windows.get(windows.size() - 1));
        // Item 0 is the "remove" entry.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the adapter's count rather than the child count, which can lag behind the
                // layout.
                return recent.getAdapter().getItemCount() == 1;
            }
        }));
        assertEquals("Kept FM", ((TextView) recent.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
        assertEquals(null, shadowOf(mFc).getNextStartedActivity());
        // The removal also reaches the database: one recent entry is left.
        assertEquals(1, new MyStationDao(mFc).getLastListen().size());

        // a station played while another screen covers home leads the row on return
        mController.pause().stop();
        // The station is found in the database by part of its name while home is stopped.
        final Station played = new MyStationDao(mFc).findStation("Teranga").get(0);
        // The name is given to the service before the play signal. The wait below expects that
        // play to add a second recent entry.
        PlaybackService.getInstance().setCurrentStationName(played.getName());
        PlaybackService.getInstance().sendPlaySignal(playable(played).get("url"));
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new MyStationDao(mFc).getLastListen().size() == 2;
            }
        }));
        TestBackend.settle(100);
        // On return the row must show two entries, with the played station first.
        mController.restart().resume();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recent.getChildCount() == 2 && played.getName().equals(
                        ((TextView) recent.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
            }
        }));
    }

    @Test
    public void favouritesAreKeptOncePerUrlInTheOrderAdded() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        HashMap<String, String> a = new HashMap<>();
        a.put("name", "A FM");
        a.put("url", "http://127.0.0.1:1/a");
        // b starts as a copy of a, then both of its keys are overwritten.
        HashMap<String, String> b = new HashMap<>(a);
        b.put("name", "B FM");
        b.put("url", "http://127.0.0.1:1/b");
        settings.addToFavoriteNew(b);
        settings.addToFavoriteNew(a);
        // Adding b again leaves two entries with b still first, so a repeated URL is neither
        // doubled nor moved.
        settings.addToFavoriteNew(b);
        assertEquals(2, settings.getPlayList().size());
        assertEquals("B FM", settings.getPlayList().get(0).get("name"));
        // a station is known by its url
        HashMap<String, String> renamed = new HashMap<>(a);
        renamed.put("name", "Other");
        assertTrue(settings.inFavorites(renamed));
        settings.removeFromFavoriteNew(renamed);
        assertFalse(settings.inFavorites(a));
        assertEquals("B FM", settings.getPlayList().get(0).get("name"));
        assertEquals(1, settings.getPlayList().size());
    }

    @Test
    public void findStationMatchesPartOfTheNameAndRemovingARecentOneKeepsTheOthers() {
        MyStationDao dao = new MyStationDao(RuntimeEnvironment.getApplication());
        // The three stations are stored only as recently heard. Spaces in each name become dashes
        // in its URL, so Radio Teranga's URL ends in "/Radio-Teranga".
        for (String name : new String[]{"Dakar Soleil FM", "Radio Teranga", "Soleil TV"}) {
            Station station = new Station();
            station.setName(name);
            station.setUrl("http://127.0.0.1:1/" + name.replace(' ', '-'));
            station.setCountry("sn");
            dao.setListenLast(station);
        }
        List<String> found = new ArrayList<>();
        // "SOLEIL" finds the two stations that contain "Soleil", so the match ignores case and
        // takes any part of the name; "Kora" finds none.
        for (Station station : dao.findStation("SOLEIL")) found.add(station.getName());
        assertEquals(Arrays.asList("Dakar Soleil FM", "Soleil TV"), found);
        assertTrue(dao.findStation("Kora").isEmpty());

        // the same name under another url stays
        dao.unsetListenLast("Radio Teranga", "http://127.0.0.1:1/other");
        assertEquals(3, dao.getLastListen().size());
        dao.unsetListenLast("Radio Teranga", "http://127.0.0.1:1/Radio-Teranga");
        assertEquals(2, dao.getLastListen().size());
        for (Station station : dao.getLastListen()) assertFalse("Radio Teranga".equals(station.getName()));
        // still stored, and found
        assertEquals(1, dao.findStation("teranga").size());
    }

    /**
     * Depth-first search that returns the first ListView, the view itself being checked first. It
     * returns null when no ListView is found.
     */
    static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
