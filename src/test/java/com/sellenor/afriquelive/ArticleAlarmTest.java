/*
 * Drives an article screen and the feed alarms end to end under Robolectric, with TestBackend
 * started before each test and polled through settle and await. The comment test opens
 * FeedWebActivity, reports the page finished twice and checks for a single comments pane. Posting
 * first goes to sign-in; once an email and nickname are stored, the post appears in the list and
 * the counter reads 1. The alarm test starts FeedUpdateService, reads the alarms it scheduled,
 * fires events 3000, 3001 and 3002 in turn, and checks feeds, purge and tags through MyFeedDao.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PurgeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J18 article comments in FeedWebActivity, J20 alarm events. */
@RunWith(RobolectricTestRunner.class)
public class ArticleAlarmTest {
    private Application mApp;
    private Settings mSettings;

    @Before
    public void setUp() {
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
    }

    /**
     * Only rows the RecyclerView has laid out are children, so this sees only rendered comments. A
     * null root or a missing list yields false, and the match is exact.
     */
    private static boolean shows(View root, String text) {
        RecyclerView list = root == null ? null : (RecyclerView) root.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.comment_text);
            if (tv != null && text.contentEquals(tv.getText())) return true;
        }
        return false;
    }

    @Test
    public void articleCommentIsPostedShownAndCounted() {
        String title = "Cup of Nations draw announced";
        String url = Config.BASE_URL + "article/a00-sport/0.html";
        Intent intent = new Intent(mApp, FeedWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("category", "sport");
        intent.putExtra("code", "a00");
        final FeedWebActivity web = Robolectric.buildActivity(FeedWebActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // the page finishes loading (the host WebView's part), here twice: one comments pane follows
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        TestBackend.settle(1100);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        final View pane = web.findViewById(R.id.profil_container);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both the visible pane and a created fragment view, because shows() later
                // reads mCommentsFragment.getView().
                return pane.getVisibility() == View.VISIBLE && web.mCommentsFragment != null
                        && web.mCommentsFragment.getView() != null;
            }
        }));

        TestBackend.settle(1100);
        assertEquals(1, ((ViewGroup) pane).getChildCount());
        // the pane has no add button of its own
        assertEquals(View.GONE, pane.findViewById(R.id.addButton).getVisibility());

        EditText edit = web.findViewById(R.id.editTextMessage);
        edit.requestFocus();
        View send = web.findViewById(R.id.buttonSend);
        assertEquals(View.VISIBLE, send.getVisibility());
        edit.setText("What a draw!");
        // not signed in: the sign-in opens and the text stays
        send.performClick();
        // getNextStartedActivity returns the intent the refused send queued. The text check that
        // follows shows the message survived the detour.
        assertEquals(FirebaseUIActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertEquals("What a draw!", edit.getText().toString());
        mSettings.setUserEmail("reader@example.org");
        mSettings.setUserNickname("Reader");
        send.performClick();
        // An emptied field is the only sign that the signed-in send went through, before the
        // server round trip shows it in the list.
        assertEquals("", edit.getText().toString());
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(web.mCommentsFragment.getView(), "What a draw!");
            }
        }));

        // the count follows the post
        final ViewGroup count = web.findViewById(R.id.comment_count);
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 1 of the count group holds the number; visibility is part of the wait
                // because the count can be hidden before any comment exists.
                return count.getVisibility() == View.VISIBLE
                        && "1".contentEquals(((TextView) count.getChildAt(1)).getText());
            }
        }));
    }

    @Test
    public void anArticleWithoutTitleCloses() {
        Intent intent = new Intent(mApp, FeedWebActivity.class).putExtra("url", Config.BASE_URL + "article/a00-sport/0.html");
        // The intent carries a url but no "title" extra, and that alone is enough for the activity
        // to be finishing right after setup.
        assertTrue(Robolectric.buildActivity(FeedWebActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Matches on the saved intent's "alarm_event" extra and on FeedAlarmReceiver as the target.
     * The default of 0 for a missing extra never equals the events asked for, so unrelated alarms
     * are skipped; with no match the test fails with the event number.
     */
    private static PendingIntent alarm(List<ShadowAlarmManager.ScheduledAlarm> alarms, int event) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra("alarm_event", 0) == event
                    && FeedAlarmReceiver.class.getName().equals(i.getComponent().getClassName())) {
                return a.operation;
            }
        }
        throw new AssertionError("no alarm " + event);
    }

    private void fire(PendingIntent alarm) throws PendingIntent.CanceledException {
        alarm.send();
        // The broadcast and its work finish asynchronously, so each firing is followed by a short
        // settle before checks begin.
        TestBackend.settle(100);
    }

    @Test
    public void alarmsUpdatePurgeAndTagFeeds() throws Exception {
        FragmentsController.instance = null;
        mSettings.saveLastSelectedCode("sn");
        mSettings.setLastUpdate(System.currentTimeMillis());
        // A last update of now is stored first. The service is started only so that it schedules
        // the alarms read below.
        mApp.startService(new Intent(mApp, FeedUpdateService.class));
        TestBackend.settle(100);
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();

        final MyFeedDao dao = new MyFeedDao(mApp);
        fire(alarm(alarms, 3000));
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Event 3000 is judged only by its effect: three "sn" news feeds become readable
                // from the DAO.
                return dao.getFeedsByCategory("sn", "news", 0).size() == 3;
            }
        }));

        // 3001: an old category of 102 untagged articles keeps its newest 100, all tagged
        List<Feed> old = new ArrayList<Feed>();
        for (int i = 0; i < 102; i++) old.add(feed("archive story number " + i));
        dao.addFeeds(old);
        fire(alarm(alarms, 3001));
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The third argument acts as an offset here. Offset 100 being empty while offset
                // 99 still returns a row, as checked below, means exactly 100 archive feeds are
                // left.
                return dao.getUntagged("sn").isEmpty() && dao.getFeedsByCategory("sn", "archive", 100).isEmpty();
            }
        }));
        // The last one added is first, so of the titles 0 to 101 the newest, "number 101", sits at
        // offset 0. Offset 99 is then 101 - 99 = 2, whose tags keep the words but drop the
        // numeral.
        assertEquals("archive story number 101", dao.getFeedsByCategory("sn", "archive", 0).get(0).getTitle());
        assertEquals("archive,story,number", dao.getFeedsByCategory("sn", "archive", 99).get(0).getTags());

        // 3001 in the background, where the system refuses to start the purge: tagging still runs
        dao.addFeeds(Collections.singletonList(feed("Harmattan season begins")));
        // Throws only for PurgeService, in the way a background start is refused, and lets every
        // other service start.
        Context background = new ContextWrapper(mApp) {
            @Override
            public ComponentName startService(Intent service) {
                if (PurgeService.class.getName().equals(service.getComponent().getClassName())) {
                    throw new IllegalStateException("Not allowed to start service " + service);
                }
                return super.startService(service);
            }
        };
        // onReceive is called directly with the refusing context and the real 3001 intent, so the
        // failed purge start must not keep the tagging of the new feed from running.
        new FeedAlarmReceiver().onReceive(background, shadowOf(alarm(alarms, 3001)).getSavedIntent());
        assertTrue(TestBackend.await(() -> dao.getUntagged("sn").isEmpty()));

        // 3002: tagging alone
        dao.addFeeds(Collections.singletonList(feed("Tabaski sheep market opens")));
        fire(alarm(alarms, 3002));
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getUntagged("sn").isEmpty();
            }
        }));
    }

    private static Feed feed(String title) {
        Feed f = new Feed();
        f.setCode("sn");
        f.setCategory("archive");
        f.setTitle(title);
        f.setLink("local:" + title);
        return f;
    }
}
