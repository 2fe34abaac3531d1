/*
 * Robolectric tests of the player screen and of station chat, run against TestBackend.
 * playerExtras covers the word of the day, the favorite toggle, sharing, and an alarm whose launch
 * intent goes through CountryActivity and FragmentsController to start playback. stationChat posts
 * comments and an attachment through the screen, then checks them on the server through
 * FeedManager. postedCommentComesBackInNextPull checks the same calls with no screen. Small
 * helpers lay out the comment list, read menu badges and fetch the newest comment of the room.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application mApp;
    private Settings mSettings;

    @Before
    public void setUp() {
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
    }

    private PlayerActivity open(HashMap<String, String> radio) {
        // The station map built by RadioTest.radio is passed as the media extra.
        Intent intent = new Intent(mApp, PlayerActivity.class).putExtra("media", radio);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playerExtras() {
        final String url = RadioTest.stream("radio-teranga", 0);
        HashMap<String, String> radio = RadioTest.radio("Radio Teranga", url);
        final PlayerActivity act = open(radio);
        // word of the day from the RSS named by Settings
        final TextView wod = act.findViewById(R.id.wordOftheDay);
        // Waits until Settings holds a non-empty word of the day and the view shows it.
        assertTrue(TestBackend.await(() -> !mSettings.getLastWod().equals("")
                && wod.getText().toString().contains(mSettings.getLastWod())));

        // The same menu item toggles: the first click adds the station to favorites and the second
        // removes it.
        shadowOf(act).clickMenuItem(R.id.action_add_favorite);
        assertTrue(mSettings.inFavorites(radio));
        shadowOf(act).clickMenuItem(R.id.action_add_favorite);
        assertFalse(mSettings.inFavorites(radio));

        shadowOf(act).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // Sharing starts a chooser; the wrapped ACTION_SEND intent carries the stream URL as its
        // text.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(url, shared.getStringExtra(Intent.EXTRA_TEXT));

        // the alarm: set a time, then its launch plays the station
        shadowOf(act).clickMenuItem(R.id.action_set_alarm);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button accepts the time the picker opened with, which schedules the alarm.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent targets CountryActivity, so its launch takes the normal start
        // path of the app.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CountryActivity.class.getName(), alarm.getComponent().getClassName());
        act.finish();
        // CountryActivity opens the main screen for a saved country, so one is saved before the
        // alarm intent is replayed.
        mSettings.saveLastSelectedCode("sn");
        mSettings.saveLastSelectedCountryName("Senegal");
        CountryActivity launcher = Robolectric.buildActivity(CountryActivity.class, alarm).setup().get();
        final Intent[] fc = new Intent[1];
        assertTrue(TestBackend.await(() -> (fc[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        // The started FragmentsController is built by hand from the intent the launcher sent.
        Robolectric.buildActivity(FragmentsController.class, fc[0]).setup();
        assertTrue(TestBackend.await(() -> PlaybackService.getInstance().isPlaying()
                && url.equals(PlaybackService.getInstance().getPlayedUrl())));
    }

    /**
     * Used both as the station name and as the chat room on the server.
     */
    private static final String ROOM = "Dakar Soleil FM";

    private static RecyclerView comments(PlayerActivity act) {
        RecyclerView rv = act.findViewById(R.id.CommentsList);
        // measure with 0 gives a zero, unspecified measure spec; the explicit 1000 by 4000 layout
        // then creates child rows, without which getChildCount stays 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /**
     * Matches any row whose comment_text contains the text, and skips rows without that view.
     */
    private static boolean shows(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.comment_text);
            if (t != null && t.getText().toString().contains(text)) return true;
        }
        return false;
    }

    private static String badge(PlayerActivity act, int item) {
        // The counter of a toolbar menu item lives in the text view of its action view.
        View v = ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(item).getActionView();
        return ((TextView) v.findViewById(R.id.action_textview)).getText().toString();
    }

    /** The newest comment of the room on the server. */
    private Map<?, ?> top() {
        // Pulled with no email; item 0 of COMMENTS is the newest, and an empty room would throw
        // here.
        return (Map<?, ?>) ((List<?>) new FeedManager(mApp).pullComments("sn", ROOM, null).get("COMMENTS")).get(0);
    }

    @Test
    public void stationChat() throws Exception {
        // Chat is on and an email is set, but no nickname is saved, which drives the nickname
        // dialog below.
        mSettings.saveChatEnabled(true);
        mSettings.setUserEmail("me@example.org");
        HashMap<String, String> radio = RadioTest.radio(ROOM, RadioTest.stream("dakar-soleil", 0));
        final PlayerActivity act = open(radio);
        // the room's comments and counters
        assertTrue(TestBackend.await(() -> act.findViewById(R.id.CommentsList) instanceof RecyclerView
                && ((RecyclerView) act.findViewById(R.id.CommentsList)).getAdapter() != null
                && ((RecyclerView) act.findViewById(R.id.CommentsList)).getAdapter().getItemCount() == 1));
        // Both toolbar counters show 1 for the room as seeded.
        assertEquals("1", badge(act, R.id.menu_users_list));
        assertEquals("1", badge(act, R.id.action_toggle_comment));

        // no nickname yet: the send button asks for one, then posts
        EditText edit = act.findViewById(R.id.editTextMessage);
        edit.setText("Salut Dakar");
        act.findViewById(R.id.buttonSend).performClick();
        // With no nickname saved, the send button opens a dialog instead of posting; its own send
        // button saves the nickname and posts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNickname)).setText("Moussa");
        dialog.findViewById(R.id.buttonSend).performClick();
        assertEquals("Moussa", mSettings.getUserNickname());
        // The comment must reach the server as its newest entry and also show in the list, which
        // grows from one to two.
        assertTrue(TestBackend.await(() -> "Salut Dakar".equals(top().get("comment"))
                && comments(act).getAdapter().getItemCount() == 2 && shows(comments(act), "Salut Dakar")));

        // an attachment picked from the message field's icon is sent with the next comment
        long t = SystemClock.uptimeMillis();
        // A touch released two pixels inside the right edge of the field hits its icon, which
        // starts a content picker for a result.
        edit.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, edit.getWidth() - 2, 5, 0));
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(mApp.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // A three-byte file is returned as the picked content; it is held until the next send.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        edit.setText("Photo");
        act.findViewById(R.id.buttonSend).performClick();
        assertTrue(TestBackend.await(() -> "Photo".equals(top().get("comment"))));
        // The server stores the attachment under the media path of Config.BASE_URL.
        assertTrue(String.valueOf(top().get("media")).contains(Config.BASE_URL + "media/"));

        // another user's avatar opens the profile
        RecyclerView rv = comments(act);
        View avatar = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View a = rv.getChildAt(i).findViewById(R.id.avatar);
            // Only avatars tagged with a UserComment open a profile; the last such row in the list
            // is used.
            if (a != null && a.getTag() instanceof UserComment) avatar = a;
        }
        avatar.performClick();
        Intent profile = shadowOf(act).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile receives the tapped comment; Awa is the author of the seeded comment.
        assertEquals("Awa", ((UserComment) profile.getSerializableExtra("UserComment")).getName());
    }

    @Test
    public void postedCommentComesBackInNextPull() {
        FeedManager fm = new FeedManager(mApp);
        // Calls FeedManager directly with no screen, and the count before posting is the baseline.
        Map<?, ?> before = fm.pullComments("sn", ROOM, "me@example.org");
        fm.postComment("sn", "me@example.org", "Moussa", ROOM, "Bonjour", new HashMap<String, String>(), null);
        Map<?, ?> after = fm.pullComments("sn", ROOM, "me@example.org");
        List<?> list = (List<?>) after.get("COMMENTS");
        // The post adds exactly one comment, and it is first in the list as the newest.
        assertEquals(((List<?>) before.get("COMMENTS")).size() + 1, list.size());
        assertEquals("Bonjour", ((Map<?, ?>) list.get(0)).get("comment"));
        // ROOM_COUNTER reads 2 after the post.
        assertEquals(2, ((Number) after.get("ROOM_COUNTER")).intValue());
        // A later pull for the same email returns the nickname given with the post.
        assertEquals("Moussa", fm.pullComments("sn", ROOM, "me@example.org").get("NICKNAME"));
    }
}
