/*
 * Robolectric tests for the TV tile: its list of TVs from the database and from the server,
 * reversing and shuffling through the "more" menu, loading in pages, the empty text when the
 * server cannot be reached, and the DAO's pages by country. Each test restarts the server through
 * setUp. The screen tests use launch to wait for the home grid, openTv to tap the TV tile and read
 * the list of the fragment tagged "AL7", and more to tap a popup item. tearDown destroys any
 * launched screen.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.TVStationFragment;
import com.sellenor.afriquelive.models.TVS;
import com.sellenor.afriquelive.premium.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J15 TV: the TV tile, its list from the server, sort and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    /**
     * Set only by launch; the tests that use the DAO alone leave it null, which tearDown allows
     * for.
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
        if (mController != null) mController.pause().stop().destroy();
    }

    /** Senegal's first launch: the update stores the server's TVs, so the home grid lists AL1, TV, blank. */
    private RecyclerView launch() {
        Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("sn");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentsController.class)
                .putExtra("code", "sn").putExtra("country_name", "Senegal");
        mController = Robolectric.buildActivity(FragmentsController.class, intent).setup();
        mFc = mController.get();
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = mFc.findViewById(R.id.categoryList);
                // The grid must hold exactly three tiles, and the second must carry the
                // R.string.tvs label.
                return grid != null && grid.getChildCount() == 3 && mFc.getString(R.string.tvs).equals(
                        ((TextView) grid.getChildAt(1).findViewById(R.id.categorie_name)).getText().toString());
            }
        }));
        return mFc.findViewById(R.id.categoryList);
    }

    private RecyclerView openTv(RecyclerView grid) {
        // Child 1 is the TV tile. The 100 ms settle lets the fragment be added before it is looked
        // up by its tag.
        grid.getChildAt(1).performClick();
        TestBackend.settle(100);
        return ((TVStationFragment) mFc.getSupportFragmentManager().findFragmentByTag("AL7"))
                .getView().findViewById(R.id.list);
    }

    /** Taps an item of the fragment's "more" menu. */
    private void more(int position) {
        // The submenu click opens a popup window, which is the last view known to the window
        // manager.
        mFc.findViewById(R.id.action_submenu).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mFc.getWindowManager())).getViews();
        ListView menu = StationsTest.find(windows.get(windows.size() - 1));
        menu.performItemClick(menu.getChildAt(position), position, 0);
        TestBackend.settle(100);
    }

    @Test
    public void tvTileListsTheTvsThenSortsAndShuffles() {
        RecyclerView list = openTv(launch());
        assertEquals(Arrays.asList("Dakar TV", "Senegal Sport TV", "Teranga Culture"), StationsTest.names(list));
        // Menu item 1 reverses the listed order.
        more(1);
        assertEquals(Arrays.asList("Teranga Culture", "Senegal Sport TV", "Dakar TV"), StationsTest.names(list));

        // Item 0 starts ShuffleActivity. The started intent is only recorded, so the test builds
        // the activity from it to read what it shows.
        more(0);
        Intent shuffle = shadowOf(mFc).getNextStartedActivity();
        assertEquals(ShuffleActivity.class.getName(), shuffle.getComponent().getClassName());
        ShuffleActivity activity = Robolectric.buildActivity(ShuffleActivity.class, shuffle).setup().get();
        TestBackend.settle(100);
        List<String> shuffled = StationsTest.names((ViewGroup) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0));
        assertEquals(3, shuffled.size());
        // The shuffled list holds the same three TVs, in any order.
        assertTrue(shuffled.containsAll(Arrays.asList("Dakar TV", "Senegal Sport TV", "Teranga Culture")));
    }

    @Test
    public void aStationsEventReloadsAndScrollingToTheEndPagesOnWithoutSkipping() {
        RecyclerView list = openTv(launch());
        // 297 TVs, more than three pages of 90.
        TVS[] tvs = new TVS[297];
        for (int i = 0; i < tvs.length; i++) {
            tvs[i] = new TVS();
            tvs[i].setName("TV " + i);
            tvs[i].setUrl("http://127.0.0.1:1/tv" + i);
        }
        new MyStationDao(mFc).updateTVsFromServer("sn", tvs);
        // the country's stations changed
        EventBus.getDefault().post(new Messages(603, null));
        TestBackend.settle(100);
        // The event reloads the first page of 90 rows. Each scroll to the last row adds one page
        // (180, then 270), so no page is skipped or repeated.
        assertEquals(90, list.getAdapter().getItemCount());
        for (int rows = 180; rows <= 270; rows += 90) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            TestBackend.settle(100);
            assertEquals(rows, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void withNoStoredTvTheServerIsReadInPagesOf20UntilAShortPage() throws IOException {
        RecyclerView grid = launch();
        // The database is emptied, so the TV list must be read from the server below.
        new MyStationDao(mFc).deleteAll();
        // a server with 45 TVs for Senegal
        final List<String> offsets = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tv", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getQuery();
                // The offset and count are pulled out of the query. An offset is recorded only for
                // a code=sn request; any other country shows as "?".
                int offset = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));
                int count = Integer.parseInt(query.replaceAll(".*count=(\\d+).*", "$1"));
                offsets.add(query.contains("code=sn") ? "" + offset : "?");
                StringBuilder json = new StringBuilder("{\"TVS\":[");
                // Returns the items from offset up to min(45, offset + count) - 1. With pages of
                // 20, offsets 0, 20 and 40 yield 20, 20 and 5 items; the 5-item page is short, so
                // reading stops.
                for (int i = offset; i < Math.min(45, offset + count); i++) {
                    json.append(i > offset ? "," : "").append("{\"name\":\"TV ").append(i)
                            .append("\",\"url\":\"http://127.0.0.1:1/tv").append(i).append("\"}");
                }
                byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        try {
            // The base URL is changed after launch, so only the TV requests reach this server.
            Config.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final RecyclerView list = openTv(grid);
            assertTrue(TestBackend.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter() != null && list.getAdapter().getItemCount() == 45;
                }
            }));
            // The settle gives any further request time to be recorded before the offsets are
            // checked.
            TestBackend.settle(300);
            assertEquals(Arrays.asList("0", "20", "40"), offsets);
            assertEquals(45, new MyStationDao(mFc).getTVStationByCountry("sn", 0).size());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void withNoStoredTvAnUnreachableServerLeavesTheNoStationText() {
        RecyclerView grid = launch();
        new MyStationDao(mFc).deleteAll();
        // A port is opened and closed again, so nothing listens where the app now points.
        TestBackend.unreachable();
        // loadingBox is found through the TV list's parent view.
        final View box = ((View) openTv(grid).getParent()).findViewById(R.id.loadingBox);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView text = box.findViewById(R.id.emptyText);
                return box.getVisibility() == View.VISIBLE && text.getVisibility() == View.VISIBLE
                        && mFc.getString(R.string.no_radio_entry).equals(text.getText().toString());
            }
        }));
    }

    @Test
    public void tvPagesOfTheDatabaseHoldTheCountrysTvsOnly() {
        MyStationDao dao = new MyStationDao(RuntimeEnvironment.getApplication());
        TVS[] tvs = new TVS[95];
        for (int i = 0; i < tvs.length; i++) {
            tvs[i] = new TVS();
            tvs[i].setName("TV " + i);
            tvs[i].setUrl("http://127.0.0.1:1/tv" + i);
        }
        // Stored under "SN", then again under "sn". The later calls show that codes match whatever
        // their case, and that storing again updates rows instead of adding them.
        dao.updateTVsFromServer("SN", tvs);
        // stored again: updated, not doubled
        dao.updateTVsFromServer("sn", Arrays.copyOf(tvs, 10));
        dao.updateTVsFromServer("ml", Arrays.copyOf(tvs, 3));
        // Pages hold 90 rows: offset 0 gives TVs 0 to 89, and offset 90 gives the last 5, ending
        // with "TV 94".
        assertEquals(90, dao.getTVStationByCountry("sn", 0).size());
        assertEquals("TV 0", dao.getTVStationByCountry("sn", 0).get(0).getName());
        assertEquals(5, dao.getTVStationByCountry("Sn", 90).size());
        assertEquals("TV 94", dao.getTVStationByCountry("sn", 90).get(4).getName());
        assertEquals(3, dao.getTVStationByCountry("ml", 0).size());
        // TVs are kept apart from the radio stations: Senegal has none of the latter here.
        assertEquals(0, dao.getStationByCountry("sn", 0).size());
    }
}
