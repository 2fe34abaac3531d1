/*
 * Robolectric tests for station listing, local station storage and playback. The setUp method runs
 * before each test and starts TestBackend. Two helpers build the playback inputs: stream registers
 * a URL under Config.BASE_URL with ShadowMediaPlayer, and radio wraps that URL in the map
 * PlayerActivity takes as its "media" extra. The list test feeds extra stations through
 * BackendServer's static list into MyStationDao and a RecyclerView, and the DAO test checks
 * offsets and listen ordering directly. The player tests drive PlaybackService through three
 * screens and through its handler, then assert on its state, notifications, views and message ids.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.stub.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The Robolectric application for the current test, set after TestBackend.start(). It is the
     * Context for intents, Settings, the DAO and system services.
     */
    private Application mApp;

    @Before
    public void setUp() {
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers url with ShadowMediaPlayer as a 600000 ms (ten minute) clip whose preparation
     * takes prepareMs of simulated time, so a MediaPlayer given this URL has media info to
     * prepare. For example, name "radio-teranga" gives Config.BASE_URL +
     * "stream/radio-teranga.wav".
     */
    static String stream(String name, int prepareMs) {
        String url = Config.BASE_URL + "stream/" + name + ".wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, prepareMs));
        return url;
    }

    /**
     * Builds the map passed as the "media" extra; only name and url vary. The title asserted
     * later, "Radio Teranga - Talk", matches name and description joined by " - ".
     */
    static HashMap<String, String> radio(String name, String url) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("name", name);
        m.put("url", url);
        m.put("country", "sn");
        m.put("description", "Talk");
        m.put("br", "128");
        m.put("image", "teranga.png");
        return m;
    }

    /**
     * Delegates to TestBackend.await; callers treat the result as whether the condition became
     * true.
     */
    static boolean await(Callable<Boolean> c) {
        return TestBackend.await(c);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stationListFetchedStoredAndTapOpensPlayer() throws Exception {
        // a country of 106 stations and no news channels, added to the stand-in's data
        java.lang.reflect.Field data = BackendServer.class.getDeclaredField("sStations");
        // sStations is a private static field, so it is read with get(null) and changed in place.
        // The rows added here are served to the activity launched below, and because the list is
        // static they outlive this test unless removed.
        data.setAccessible(true);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get(null);
        for (int i = 0; i < 106; i++) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("country", "xx");
            row.put("name", "Station " + i);
            row.put("url", "@/stream/xx-" + i + ".wav");
            rows.add(row);
        }
        // The saved code matches the intent's "code" extra, so settings and intent name the same
        // country.
        Settings.getInstance(mApp).saveLastSelectedCode("xx");
        Intent intent = new Intent(mApp, FragmentsController.class).putExtra("code", "xx").putExtra("country_name", "Xland");
        final FragmentsController fc = Robolectric.buildActivity(FragmentsController.class, intent).setup().get();
        // The fragment for category code "AL1" appears asynchronously, so the click below waits
        // until it exists.
        assertTrue(await(() -> fc.getCategoryFragment("AL1") != null));
        fc.onCategoryClick(new Categorie("Radios", "AL1", 0, false));
        // A one-element array lets the lambda hand the found view out, since a lambda can only
        // capture effectively final locals.
        final View[] list = new View[1];
        assertTrue(await(() -> {
            View v = fc.getCategoryFragment("AL1").getView();
            list[0] = v == null ? null : v.findViewById(R.id.list);
            // Only the first page is shown: exactly PAGE_SIZE rows even though 106 were served.
            return list[0] instanceof RecyclerView && ((RecyclerView) list[0]).getAdapter().getItemCount() == MyStationDao.PAGE_SIZE;
        }));
        // All 106 rows are stored after the fetch, so reading from offset PAGE_SIZE returns the
        // rest. The count 106 - PAGE_SIZE only fits when that rest fits in one page, that is
        // PAGE_SIZE between 53 and 106; for example, 60 leaves 46.
        assertEquals(106 - MyStationDao.PAGE_SIZE, new MyStationDao(mApp).getStationByCountry("xx", MyStationDao.PAGE_SIZE).size());
        // Removes the added rows from the shared static list; the click below uses only what the
        // adapter already holds.
        rows.removeIf(row -> "xx".equals(row.get("country")));
        RecyclerView rv = (RecyclerView) list[0];
        // Measuring and laying out the list makes it bind view holders; without a layout,
        // findViewHolderForAdapterPosition returns null for position 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) row.findViewById(R.id.station_name)).getText().toString();
        // Clicking the first row must start PlayerActivity with a "media" map whose name equals
        // the text shown in that row.
        row.performClick();
        Intent started = shadowOf(fc).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(name, ((HashMap<?, ?>) started.getSerializableExtra("media")).get("name"));
    }

    @Test
    public void daoPagesByOffsetAndOrdersByListens() {
        // Builds PAGE_SIZE + 5 stations, S0 to S(PAGE_SIZE+4), in insertion order.
        MyStationDao dao = new MyStationDao(mApp);
        List<Station> all = new ArrayList<Station>();
        for (int i = 0; i < MyStationDao.PAGE_SIZE + 5; i++) {
            Station s = new Station();
            s.setName("S" + i);
            s.setUrl("http://x/" + i);
            all.add(s);
        }
        // Stored under "SN" but read as "sn" below, so the asserts rely on country codes matching
        // regardless of case.
        dao.updateStationsFromServer("SN", all);
        dao.updateStationsFromServer("sn", all.subList(0, 3)); // stored again: no duplicates
        // Offset 0 gives a full page and offset PAGE_SIZE gives the remaining 5, starting with S
        // at index PAGE_SIZE, so the total stayed PAGE_SIZE + 5.
        assertEquals(MyStationDao.PAGE_SIZE, dao.getStationByCountry("sn", 0).size());
        List<Station> second = dao.getStationByCountry("sn", MyStationDao.PAGE_SIZE);
        assertEquals(5, second.size());
        assertEquals("S" + MyStationDao.PAGE_SIZE, second.get(0).getName());
        // Latest-first order puts the last station of the first store on top, so re-storing S0 to
        // S2 did not make them newer.
        assertEquals("S" + (MyStationDao.PAGE_SIZE + 4), dao.getLatestStations("sn", 0).get(0).getName());
        // Listens: S7 once, then S2 twice, with S2 last. getMostListen returns just these two with
        // S2 first, and getLastListen starts with S2.
        dao.setListenLast(all.get(7));
        dao.setListenLast(all.get(2));
        dao.setListenLast(all.get(2));
        List<Station> most = dao.getMostListen("sn", 0);
        assertEquals(2, most.size());
        assertEquals("S2", most.get(0).getName());
        assertEquals("S2", dao.getLastListen().get(0).getName());
    }

    @Test
    public void playerPlaysAndStopsStation() {
        // A zero prepare delay lets preparation finish without waiting.
        String url = stream("radio-teranga", 0);
        Intent intent = new Intent(mApp, PlayerActivity.class).putExtra("media", radio("Radio Teranga", url));
        final PlayerActivity act = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        final View vu = act.findViewById(R.id.vuMeter);
        final TextView meta = act.findViewById(R.id.radioBr);
        act.findViewById(R.id.btPlay).performClick();
        final PlaybackService player = PlaybackService.getInstance();
        // All three conditions must hold in the same check: the service plays, the VU meter shows
        // and the bitrate view's text starts with the expected prefix.
        assertTrue(await(() -> player.isPlaying() && vu.getVisibility() == View.VISIBLE
                && meta.getText().toString().startsWith("Debat du jour")));
        assertEquals(url, player.getPlayedUrl());
        assertEquals("Radio Teranga - Talk", player.getCurrentTitle());
        // The service must post exactly one notification, titled the same as the service's current
        // title.
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(nm).getAllNotifications().size() == 1));
        assertEquals("Radio Teranga - Talk", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a double tap acts once
        act.findViewById(R.id.btPlay).performClick();
        // Stopping must hide the VU meter and remove the notification as well as end playback.
        assertTrue(await(() -> !player.isPlaying() && vu.getVisibility() == View.GONE
                && shadowOf(nm).getAllNotifications().isEmpty()));
        // the main screen's play bar (message 90) plays the station again
        Intent main = new Intent(mApp, FragmentsController.class).putExtra("code", "sn").putExtra("country_name", "Senegal");
        final FragmentsController fc = Robolectric.buildActivity(FragmentsController.class, main).setup().get();
        // The main screen's play button restarts the last played station, whose title then shows
        // in textViewTitle.
        fc.findViewById(R.id.btPlay).performClick();
        final TextView title = fc.findViewById(R.id.textViewTitle);
        assertTrue(await(() -> player.isPlaying() && title.getText().toString().startsWith("Radio Teranga - Talk")));
        // the launcher's play button plays the station again, and shows the play icon once stopped
        player.sendStopSignal();
        // The launcher's btPlay is a ViewGroup whose first child is the ImageView holding the play
        // or stop icon.
        final ViewGroup play = Robolectric.buildActivity(CountryActivity.class).setup().get().findViewById(R.id.btPlay);
        play.performClick();
        assertTrue(await(() -> player.isPlaying()));
        play.performClick();
        // getCreatedFromResId gives the resource the drawable was loaded from, so the icon is
        // checked by id after the second click stops playback.
        assertTrue(await(() -> !player.isPlaying() && R.mipmap.ic_action_playback_play_white
                == shadowOf(((ImageView) play.getChildAt(0)).getDrawable()).getCreatedFromResId()));
    }

    @Test
    public void playerErrorIdsAndToast() {
        // The result is not asserted; the line after needs the service singleton, which this waits
        // for.
        TestBackend.await(() -> PlaybackService.getInstance() != null);
        final PlaybackService player = PlaybackService.getInstance();
        final List<Integer> ids = new ArrayList<Integer>();
        // Replacing the handler routes every message the service sends into ids, read from the
        // "MSG_ID" int in its data bundle. A message without that key records 0, Bundle.getInt's
        // default.
        player.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ids.add(msg.getData().getInt("MSG_ID"));
            }
        });
        // a URL the server does not know: dead URL, and the player screen shows its toast
        String url = stream("no-such-station", 100000);
        Intent intent = new Intent(mApp, PlayerActivity.class).putExtra("media", radio("Gone", url));
        Robolectric.buildActivity(PlayerActivity.class, intent).setup().get().findViewById(R.id.btPlay).performClick();
        assertTrue(await(() -> ids.contains(200)
                && mApp.getString(R.string.dead_url).equals(ShadowToast.getTextOfLatestToast())));
        // The first id recorded after the click must be 109, ahead of 200, and the service must
        // not be playing.
        assertEquals(109, (int) ids.get(0));
        assertTrue(!player.isPlaying());
        // a refused connection
        ids.clear();
        // With the backend unreachable, a direct play signal must report 112, and neither 100 nor
        // 200 may appear.
        TestBackend.unreachable();
        player.sendPlaySignal(stream("radio-teranga", 100000));
        assertTrue(await(() -> ids.contains(112)));
        assertTrue(!ids.contains(100) && !ids.contains(200));
    }
}
