/*
 * Robolectric tests of the news flow against TestBackend. They cover a feed update that stores
 * articles and builds category tabs, the news tab opening an article and then its web page, and
 * switching off a source on the feed selection screen. They also cover a launch from a feed
 * notification and the DAO rules for stored articles and country channels. Each screen test saves
 * a country and sets up CountryActivity, then builds FragmentsController from the intent it
 * started. Tabs are read from the static FragmentsController.mFeedFragments, which setUp clears;
 * tearDown shuts down every screen built through start.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.NewsTabFragment;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedTaggingService;
import com.sellenor.afriquelive.services.FeedUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J16 feed update, J17 news tab, J19 news sources, J21 feed notification launch. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Application mApp;
    private Settings mSettings;
    /**
     * Main screens built by start, in the order they were created; tearDown walks this list.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        // The static tab list is cleared so that awaitTabs, which fails while it is null, waits
        // for the tabs of this test and cannot pass on tabs left by an earlier test.
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
        FragmentsController.mFeedFragments = null;
    }

    @After
    public void tearDown() {
        // a screen left over would keep paging the static news list of the next test
        for (ActivityController<?> screen : mScreens) screen.pause().stop().destroy();
    }

    private void select(String code, String name) {
        // CountryActivity reads this saved code and name when it is set up, so this must run
        // before the activity is built.
        mSettings.saveLastSelectedCode(code);
        mSettings.saveLastSelectedCountryName(name);
    }

    /** The main screen as CountryActivity opens it for a saved country. */
    private FragmentsController controller(String code, String name) {
        select(code, name);
        // Robolectric records the activities a screen starts but does not launch them, so the main
        // screen is built by hand from the intent CountryActivity started.
        CountryActivity ca = Robolectric.buildActivity(CountryActivity.class).setup().get();
        return start(ca);
    }

    private FragmentsController start(CountryActivity ca) {
        // The FragmentsController is built from the intent CountryActivity actually sent, so its
        // extras are the ones the app chose, and it is then registered for teardown.
        ActivityController<FragmentsController> fc = Robolectric.buildActivity(FragmentsController.class,
                awaitStarted(ca, FragmentsController.class)).setup();
        mScreens.add(fc);
        return fc.get();
    }

    /** The next activity of that class the screen starts. */
    private static Intent awaitStarted(final Activity from, final Class<?> cls) {
        // Each check drains the queue of started intents and stops at the first one that names
        // cls; the assertion message is the class name, so a timeout names the screen that never
        // started.
        final Intent[] next = new Intent[1];
        assertTrue(cls.getName(), TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns, so intents for other
                // classes are dropped and later calls cannot find them.
                while ((next[0] = shadowOf(from).getNextStartedActivity()) != null) {
                    if (next[0].getComponent().getClassName().equals(cls.getName())) return true;
                }
                return false;
            }
        }));
        return next[0];
    }

    private static void awaitTabs(final String... categories) {
        // The comparison is positional through List.equals: tabs news, sport, culture do not match
        // an expected news, sport, or the same names in another order.
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> tabs = new ArrayList<String>();
                // Null until the main screen has built its tabs.
                if (FragmentsController.mFeedFragments == null) return false;
                for (HashMap<String, Object> tab : FragmentsController.mFeedFragments) tabs.add((String) tab.get("feed_category"));
                return tabs.equals(Arrays.asList(categories));
            }
        }));
    }

    private static void openNewsTab(FragmentsController fc) {
        // The second item of the bottom navigation opens the news tab; the 300 ms settle runs
        // before callers inspect home_container.
        fc.findViewById(R.id.BottomNavigation).findViewById(R.id.action_buttom_second).performClick();
        TestBackend.settle(300);
    }

    /** The row of a list (scrolled on until it shows) whose text view shows the text. */
    private static View awaitRow(final View root, final int listId, final int id, final String text) {
        // Each check scans only the rows currently laid out, then scrolls 100 px so lower rows
        // come into view for the next check; found keeps the last matching row.
        final View[] found = new View[1];
        assertTrue(text, TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = root.findViewById(listId);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    TextView tv = list.getChildAt(i).findViewById(id);
                    // contentEquals compares characters with any CharSequence, so a styled text in
                    // the view still matches the plain string.
                    if (tv != null && text.contentEquals(tv.getText())) found[0] = list.getChildAt(i);
                }
                // The list may still be null before its view is inflated; in that case nothing is
                // scanned or scrolled and the check just fails.
                if (list != null) list.scrollBy(0, 100);
                return found[0] != null;
            }
        }));
        return found[0];
    }

    @Test
    public void feedUpdateStoresArticlesAndBuildsNewsTabs() {
        FragmentsController fc = controller("sn", "Senegal");
        awaitTabs("news", "sport", "culture");
        // an event for a category outside the active ones appends its tab
        Bundle event = new Bundle();
        event.putInt("MSG_ID", 202);
        event.putString("category", "weather");
        // obtainMessage makes msgFeedHandler the message's target, so sendToTarget delivers the
        // bundle to that handler.
        Message message = fc.msgFeedHandler.obtainMessage();
        message.setData(event);
        message.sendToTarget();
        awaitTabs("news", "sport", "culture", "weather");
        List<Feed> news = new MyFeedDao(mApp).getFeedsByCategory("sn", "news", 0);
        // All three articles of the news category for sn have been stored.
        assertEquals(3, news.size());
        // the newest article of the RSS first, with its image
        assertEquals("Dakar opens its new bus rapid transit line", news.get(0).getTitle());
        assertTrue(news.get(0).getImage().endsWith(".png"));
        // The finished update leaves no further update due.
        assertFalse(mSettings.shouldUpdate());
    }

    @Test
    public void newsTabOpensArticleWithRelatedAndMarksItRead() {
        FragmentsController fc = controller("sn", "Senegal");
        awaitTabs("news", "sport", "culture");
        openNewsTab(fc);
        // The bottom navigation click swapped NewsTabFragment into home_container.
        assertTrue(fc.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof NewsTabFragment);
        // the first page: the "news" category
        Fragment page = (Fragment) FragmentsController.mFeedFragments.get(0).get("Fragment");
        String title = "Rainy season forecast published";
        awaitRow(page.getView(), R.id.list, R.id.article_title, title).performClick();

        Intent article = awaitStarted(fc, FeedViewActivity.class);
        assertEquals(title, article.getStringExtra("title"));
        // Articles marked read are listed under Config.LOCAL_CODE, as feedDaoRules shows, so the
        // first entry proves the click marked the opened article read.
        Feed read = new MyFeedDao(mApp).getFeedsByCategory(Config.LOCAL_CODE, "", 0).get(0);
        assertEquals(title, read.getTitle());

        // the article, with the related one sharing its "dakar" tag
        FeedViewActivity view = Robolectric.buildActivity(FeedViewActivity.class, article).setup().get();
        assertEquals(title, ((TextView) view.findViewById(R.id.feed_title)).getText().toString());
        // The related list sits inside related_container and is awaited there, since it fills
        // after the article screen is set up.
        awaitRow(view.findViewById(R.id.related_container), R.id.list, R.id.article_title, "Dakar opens its new bus rapid transit line");
        view.findViewById(R.id.feed_read).performClick();
        Intent web = awaitStarted(view, FeedWebActivity.class);
        // The read button opens the web view on the stored link of the article.
        assertEquals(read.getLink(), web.getStringExtra("url"));
    }

    @Test
    public void newsSourcesDisableAFeedAndRefreshOnClose() {
        FragmentsController fc = controller("sn", "Senegal");
        awaitTabs("news", "sport", "culture");
        openNewsTab(fc);
        // clickMenuItem returns true only when the menu handled the item; this one opens
        // FeedSelectionActivity.
        assertTrue(shadowOf(fc).clickMenuItem(R.id.action_feed_selection));
        ActivityController<FeedSelectionActivity> sel = Robolectric.buildActivity(FeedSelectionActivity.class,
                awaitStarted(fc, FeedSelectionActivity.class)).setup();
        View root = sel.get().findViewById(android.R.id.content);
        awaitRow(root, R.id.categoryList, R.id.feed_title, "Teranga Culture").performClick();
        // Tapping the Teranga Culture channel drops culture from the active categories at once,
        // before any refresh.
        assertEquals(Arrays.asList("news", "sport"), mSettings.getCountryActiveCategories("sn"));
        TestBackend.settle(1000);
        // the tapped row shows faded at once, past the list's change animation
        assertTrue(awaitRow(root, R.id.categoryList, R.id.feed_title, "Teranga Culture").getAlpha() < 1f);

        // Making an update due again means the later check for !shouldUpdate can only pass if
        // closing the selection screen ran a new update.
        mSettings.resetLastUpdate();
        sel.pause().stop().destroy();
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mSettings.shouldUpdate();
            }
        }));
    }

    @Test
    public void feedNotificationOpensNewsTabAndArticle() {
        // The saved country must match the code of the notification, as the main screen opens for
        // the saved country.
        select("sn", "Senegal");
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put("title", "Lions prepare for qualifiers");
        entry.put("link", "http://127.0.0.1/article/sn-sport/0.html");
        Bundle feed = new Bundle();
        // feed_entry carries the title and link of the notified article as a serializable map
        // inside FeedBundle.
        feed.putSerializable("feed_entry", entry);
        feed.putString("category", "sport");
        feed.putString("code", "sn");
        Intent intent = new Intent(mApp, CountryActivity.class);
        intent.putExtra("onFeedNotification", true);
        intent.putExtra("code", "sn");
        intent.putExtra("category", "sport");
        intent.putExtra("FeedBundle", feed);
        // CountryActivity receives the notification extras, starts the main screen, and that
        // screen then opens the article itself.
        FragmentsController fc = start(Robolectric.buildActivity(CountryActivity.class, intent).setup().get());
        awaitTabs("news", "sport", "culture");
        Intent article = awaitStarted(fc, FeedViewActivity.class);
        assertEquals("Lions prepare for qualifiers", article.getStringExtra("title"));
        assertEquals("sport", article.getStringExtra("category"));
        assertEquals("sn", article.getStringExtra("code"));
        // The main screen also switched to the news tab while opening the article.
        assertTrue(fc.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof NewsTabFragment);
    }

    @Test
    public void feedDaoRules() {
        MyFeedDao dao = new MyFeedDao(mApp);
        List<Feed> feeds = new ArrayList<Feed>();
        // Links l0, l1 and l2 go to news and l3, l4 to sport, all for sn; each title equals its
        // link.
        for (int i = 0; i < 5; i++) feeds.add(feed("sn", i < 3 ? "news" : "sport", "l" + i));
        // addFeeds returns the number of rows actually added.
        assertEquals(5, dao.addFeeds(feeds));
        // a stored link is not added again
        assertEquals(1, dao.addFeeds(Arrays.asList(feed("sn", "news", "l0"), feed("ci", "news", "c0"))));
        // read stays read when the article is stored again
        dao.markAsRead(dao.getFeedsByCategory("sn", "NEWS", 0).get(0));
        // The lookup with NEWS finds the rows stored as news, so category matching ignores case.
        // Its first row is l2, the same newest-first order that the purge check shows.
        dao.save(feed("sn", "news", "l2"));
        // With a null category, LOCAL_CODE lists only the read article, here l2, even after l2 was
        // saved again.
        assertEquals(Arrays.asList("l2"), links(dao.getFeedsByCategory(Config.LOCAL_CODE, null, 0)));
        // purge keeps the newest 2 of each category of sn, ci untouched
        assertEquals(1, dao.purge("sn", 2));
        assertEquals(Arrays.asList("l2", "l1"), links(dao.getFeedsByCategory("sn", "news", 0)));
        assertEquals(2, dao.getFeedsByCategory("sn", "sport", 0).size());
        assertEquals(1, dao.getFeedsByCategory("ci", "news", 0).size());
    }

    @Test
    public void activeCategoriesSkipDisabledFeeds() {
        MyCountryFeedDao dao = new MyCountryFeedDao(mApp);
        // The code SN in upper case is stored as sn. News is enabled and becomes news, Sport b is
        // disabled, sport c is enabled, and Culture is disabled. The result is news and sport, in
        // the server's order.
        dao.updateFromServer("SN", new CountryFeed[]{
                channel("a", "News", false), channel("b", "Sport", true), channel("c", "sport", false),
                channel("d", "Culture", true)});
        assertEquals(Arrays.asList("news", "sport"), mSettings.getCountryActiveCategories("sn"));
        // a stored choice survives the server's list
        dao.updateFromServer("sn", new CountryFeed[]{channel("d", "Culture", false)});
        assertEquals(Arrays.asList("news", "sport"), mSettings.getCountryActiveCategories("sn"));
    }

    @Test
    public void unreachableServerLeavesUpdateDue() {
        TestBackend.unreachable();
        // The update service is started directly for ml, with no screen involved.
        mApp.startService(new Intent(mApp, FeedUpdateService.class).putExtra("code", "ml"));
        TestBackend.settle(1500);
        assertTrue(mSettings.getCountryActiveCategories("ml").isEmpty());
        // A failed fetch stores no categories for ml and leaves the update still due.
        assertTrue(mSettings.shouldUpdate());
    }

    private static Feed feed(String code, String category, String link) {
        // The title is set to the link, so a row can be told apart by either of them.
        Feed f = new Feed();
        f.setCode(code);
        f.setCategory(category);
        f.setLink(link);
        f.setTitle(link);
        return f;
    }

    private static List<String> links(List<Feed> feeds) {
        List<String> links = new ArrayList<String>();
        // Links are kept in the order the DAO returned them, so assertions on this list also check
        // the ordering.
        for (Feed f : feeds) links.add(f.getLink());
        return links;
    }

    private static CountryFeed channel(String link, String category, boolean disabled) {
        // A server channel whose title equals its link; disabled marks it as switched off by the
        // server.
        CountryFeed c = new CountryFeed();
        c.setLink(link);
        c.setTitle(link);
        c.setCategory(category);
        c.setDisabled(disabled);
        return c;
    }
}
