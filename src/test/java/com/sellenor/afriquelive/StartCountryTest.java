/*
 * Robolectric tests of the launcher CountryActivity and the screens around it. They cover the
 * privacy dialog, loading countries from the server and retrying once on failure, picking a
 * country and forwarding to FragmentsController, and the saved-country shortcut. They also cover
 * Settings persistence and reset, the drawer's country row that returns to the list, and the
 * landing and starter activities. The Settings singleton is shared by the activities and the
 * tests, so values saved here decide what the launcher does next, and list checks go through
 * awaitRows.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sellenor.LandingActivity;
import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.HomeFragment;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.premium.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1 launch, J2 choose a country, J3 change country, J28 landing/starter. */
@RunWith(RobolectricTestRunner.class)
public class StartCountryTest {
    /**
     * The app's Settings singleton; tests seed it before launching and read it afterwards.
     */
    private Settings mSettings;

    @Before
    public void setUp() {
        TestBackend.start();
        mSettings = Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    private static CountryActivity launch() {
        return Robolectric.buildActivity(CountryActivity.class).setup().get();
    }

    /**
     * Waits until countries_list has an adapter with exactly rows items. Because the count is
     * exact, rows 0 means an adapter that is set but empty, not one still missing.
     */
    private static boolean awaitRows(final CountryActivity activity, final int rows) {
        return TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = ((ListView) activity.findViewById(R.id.countries_list)).getAdapter();
                return adapter != null && adapter.getCount() == rows;
            }
        });
    }

    @Test
    public void launchHidesSplashAsksPrivacyAndListsCountriesFromServer() {
        CountryActivity activity = launch();
        // The splash is already hidden at launch, and the privacy AlertDialog is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.splash_view).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The server gives five countries, with Senegal at position 1; once loading ends,
        // loadingBox is gone.
        assertTrue(awaitRows(activity, 5));
        ListView list = activity.findViewById(R.id.countries_list);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBox).getVisibility());
        assertEquals("Senegal", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("country"));
    }

    @Test
    public void privacyDialogOpensOnlyUntilAccepted() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the dismissal and the saved flag take effect before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(mSettings.hasShownPrivatePolicy());
        // Clears the latest dialog so that a null below proves the second launch opened none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failingServerKeepsLoadingBoxAfterOneRetry() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port; the thread answers every request with 503 and
        // closes the connection.
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            InputStream in = socket.getInputStream();
                            // read up to the end of the request head
                            int c, last = 0, run = 0;
                            while (run < 4 && (c = in.read()) != -1) {
                                run = (c == '\r' || c == '\n') && (last == '\r' || last == '\n') ? run + 1
                                        : (c == '\r' || c == '\n' ? 1 : 0);
                                last = c;
                            }
                            // Counted only after the head is read, once per connection.
                            requests.incrementAndGet();
                            OutputStream out = socket.getOutputStream();
                            out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                    .getBytes("US-ASCII"));
                            out.flush();
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }
        };
        thread.start();
        try {
            // Config.BASE_URL is static, so the activity launched next sends its requests to this
            // server.
            Config.BASE_URL = "http://127.0.0.1:" + server.getLocalPort() + "/";
            final CountryActivity activity = launch();
            // Zero rows: the adapter is set but empty after the failures.
            assertTrue(awaitRows(activity, 0));
            // Two requests are the first try plus one retry, and loadingBox stays visible.
            TestBackend.settle(300);
            assertEquals(2, requests.get());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBox).getVisibility());
        } finally {
            server.close();
        }
    }

    @Test
    public void tappingCountrySavesItAndOpensMainScreen() {
        ActivityController<CountryActivity> start = Robolectric.buildActivity(CountryActivity.class).setup();
        CountryActivity activity = start.get();
        assertTrue(awaitRows(activity, 5));
        ListView list = activity.findViewById(R.id.countries_list);
        // Clicks row 1, Senegal. The launcher must start FragmentsController with code "sn" and
        // name "Senegal", save both in Settings and finish itself.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), next.getComponent().getClassName());
        assertEquals("sn", next.getStringExtra("code"));
        assertEquals("Senegal", next.getStringExtra("country_name"));
        assertTrue(activity.isFinishing());
        assertEquals("sn", mSettings.getLastSelectedCode());
        assertEquals("Senegal", mSettings.getLastSelectedCountryName());

        // server cut off, a former country's news tab in the static list: home, and no news tabs
        start.pause().stop().destroy();
        TestBackend.unreachable();
        // mFeedFragments is static; seeding it with one empty map checks that the main screen
        // clears it when the server cannot be reached, leaving only the home fragment.
        FragmentsController.mFeedFragments = new ArrayList<HashMap<String, Object>>(Arrays.asList(new HashMap<String, Object>()));
        final FragmentsController main = Robolectric.buildActivity(FragmentsController.class, next).setup().get();
        assertTrue(TestBackend.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.home_container)
                instanceof HomeFragment && FragmentsController.mFeedFragments.isEmpty()));
    }

    @Test
    public void savedCountryOpensAtOnceButA1A2ShowTheList() {
        // A saved code and name make the launcher forward at once, without waiting for the list.
        mSettings.saveLastSelectedCode("cm");
        mSettings.saveLastSelectedCountryName("Cameroon");
        CountryActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), next.getComponent().getClassName());
        assertEquals("cm", next.getStringExtra("code"));
        assertEquals("Cameroon", next.getStringExtra("country_name"));
        // and so after a station alarm's launch in the same process
        CountryActivity alarm = Robolectric.buildActivity(CountryActivity.class, new Intent(activity, CountryActivity.class)
                .putExtra("onAlarm", true).putExtra("stationCountry", "sn")).setup().pause().stop().destroy().get();
        while (shadowOf(alarm).getNextStartedActivity() != null) { }
        next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), next.getComponent().getClassName());
        assertEquals("cm", next.getStringExtra("code"));

        // One lowercase and one uppercase code, "a1" and "A2", are both not forwarded: nothing
        // starts and the five-row list loads.
        for (String code : new String[]{"a1", "A2"}) {
            mSettings.saveLastSelectedCode(code);
            activity = launch();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(awaitRows(activity, 5));
        }
    }

    @Test
    public void settingsKeepChoiceResetClearsItAndUpdateFollowsTime() throws Exception {
        mSettings.saveLastSelectedCode("ml");
        mSettings.saveLastSelectedCountryName("Mali");
        // Clearing the private static sInstance makes getInstance build a new object, so the
        // values read back below come from storage, not from the old instance.
        java.lang.reflect.Field field = Settings.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        Settings fresh = Settings.getInstance(RuntimeEnvironment.getApplication());
        assertNotSame(mSettings, fresh);
        assertEquals("ml", fresh.getLastSelectedCode());
        assertEquals("Mali", fresh.getLastSelectedCountryName());
        // Reset leaves empty strings, not null.
        fresh.resetSelectedCountry();
        assertEquals("", fresh.getLastSelectedCode());
        assertEquals("", fresh.getLastSelectedCountryName());

        // shouldUpdate follows the age of the last update. It is true with none set and false
        // right after setting now. It is true once the update is UPDATE_INTERVAL plus 1000 ms old,
        // and true again after resetLastUpdate even when just set.
        assertTrue(fresh.shouldUpdate());
        fresh.setLastUpdate(System.currentTimeMillis());
        assertFalse(fresh.shouldUpdate());
        fresh.setLastUpdate(System.currentTimeMillis() - Settings.UPDATE_INTERVAL - 1000);
        assertTrue(fresh.shouldUpdate());
        fresh.setLastUpdate(System.currentTimeMillis());
        fresh.resetLastUpdate();
        assertTrue(fresh.shouldUpdate());
    }

    @Test
    public void drawerCountryRowResetsCountryAndShowsTheListAgain() {
        // Seeds a chosen country, a fresh update time and one news feed for "sn", all of which the
        // drawer's country row must clear.
        mSettings.saveLastSelectedCode("sn");
        mSettings.saveLastSelectedCountryName("Senegal");
        mSettings.setLastUpdate(System.currentTimeMillis());
        MyCountryFeedDao dao = new MyCountryFeedDao(RuntimeEnvironment.getApplication());
        CountryFeed feed = new CountryFeed();
        feed.setCode("sn");
        feed.setLink("http://127.0.0.1/sn.rss");
        feed.setCategory("news");
        dao.insert(feed);
        // the saved country opens at once; the launcher finishes and is destroyed
        ActivityController<CountryActivity> start = Robolectric.buildActivity(CountryActivity.class).setup();
        // The saved country makes the launcher forward at once, and its intent opens the main
        // screen.
        Intent intent = shadowOf(start.get()).getNextStartedActivity();
        start.pause().stop().destroy();
        ActivityController<FragmentsController> screen = Robolectric.buildActivity(FragmentsController.class, intent).setup();
        FragmentsController main = screen.get();

        ListView drawer = main.findViewById(R.id.navList);
        // The drawer row for the current country is found by its flag, the mipmap resource named
        // "sn".
        int flag = main.getResources().getIdentifier("sn", "mipmap", main.getPackageName());
        int position = -1;
        // Scans rows built fresh with a null convertView and clicks the first whose ViewHolder.res
        // equals that flag; position stays -1 if none matches.
        for (int i = 0; i < drawer.getCount() && position < 0; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (row.getTag() instanceof DrawerAdapter.ViewHolder && ((DrawerAdapter.ViewHolder) row.getTag()).res == flag) {
                position = i;
                drawer.performItemClick(row, i, i);
            }
        }
        assertTrue(position >= 0);
        // The click empties the saved code and name and makes shouldUpdate true. It also deletes
        // the stored feeds for "sn", finishes the main screen and starts the launcher.
        assertEquals("", mSettings.getLastSelectedCode());
        assertEquals("", mSettings.getLastSelectedCountryName());
        assertTrue(mSettings.shouldUpdate());
        assertTrue(dao.getByCode("sn").isEmpty());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CountryActivity.class.getName(), next.getComponent().getClassName());

        // With no saved country, the new launcher neither finishes nor forwards, and shows the
        // list again.
        CountryActivity launcher = Robolectric.buildActivity(CountryActivity.class, next).setup().get();
        // Android destroys the finished main screen once the list shows
        screen.pause().stop().destroy();
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(awaitRows(launcher, 5));
    }

    @Test
    public void landingShowsItsLayoutAndStarterNamesTheLauncher() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ViewGroup content = landing.findViewById(android.R.id.content);
        // The landing layout's root is a FrameLayout.
        assertTrue(content.getChildAt(0) instanceof FrameLayout);

        // Finds the app's launcher activities in its manifest; exactly one must exist, the class
        // named by StarterActivity.getLauncherClass().
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(StarterActivity.getLauncherClass().getName(), found.get(0).activityInfo.name);
        CountryActivity launcher = launch();
        // An identity compare: getLauncheActivity must return the very CountryActivity just
        // launched.
        assertTrue(StarterActivity.getLauncheActivity() == launcher);
    }
}
