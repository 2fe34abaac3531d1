/*
 * Tests the community screens under Robolectric against the backend TestBackend starts, with a
 * stored email and nickname so the user counts as signed in. Most checks go through find and
 * shows, which walk the shown view tree for an exact text. serverRow asks the server directly
 * through FeedManager.pullComments, to confirm what a tap or send stored. serverData reaches into
 * BackendServer's static fields by reflection, and tests that change that data put it back in a
 * finally block. The cases cover topics and threads, likes, shared images, topic offers per
 * country, recreation, nickname clashes, profiles with playlists and uploads, and editing the
 * user's own profile.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.afriquelive.adapters.CommentHolder;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.TopicFragment;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.stub.BackendServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Only shown views count in find, and a RecyclerView lays out only the rows that fit, so the very
 * tall screen keeps more rows on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CommunityTest {
    private static final String EMAIL = "tester@example.org";
    private Application mApp;
    private Settings mSettings;

    @Before
    public void setUp() {
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
        mSettings.setUserEmail(EMAIL);
        mSettings.setUserNickname("Tester");
    }

    /** The shown view whose text is exactly the given one, or null. */
    static TextView find(View v, String text) {
        if (v == null || !v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        // Wraps find in TestBackend.await, so callers assert that the text appears in time, not
        // that it is already there.
        return TestBackend.await(() -> find(root, text) != null);
    }

    private CommentsActivity comments(Intent intent) {
        // setClass and putExtra change the caller's intent in place. Country "sn" and an explicit
        // null topic are set on every screen built here.
        intent.setClass(mApp, CommentsActivity.class).putExtra("code", "sn").putExtra("topic", (String) null);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    /** Writes the text in the open message dialog and sends it. */
    static void send(CommentsActivity activity, String text) {
        // The dialog is opened by an earlier tap, possibly after a server reply, so the wait comes
        // before the activity's mCommentEdit field is written and the positive button clicked.
        assertTrue(TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        activity.mCommentEdit.setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> serverRow(String room, String text) {
        // Each call is a fresh pull for the stored EMAIL, so repeated calls see the latest server
        // state. The "COMMENTS" rows are matched on the exact comment text; null means no such
        // row.
        Map<String, Object> resp = new FeedManager(RuntimeEnvironment.getApplication()).pullComments("sn", room, EMAIL);
        for (Map<String, String> row : (List<Map<String, String>>) resp.get("COMMENTS")) {
            if (text.equals(row.get("comment"))) return row;
        }
        return null;
    }

    @Test
    public void topicsThreadsPostAndLike() {
        CommentsActivity activity = comments(new Intent());
        View root = activity.getWindow().getDecorView();
        // the first topic of the country opens with its thread
        assertTrue(shows(root, "The new BRT line is great!"));
        // Opening the screen records the first topic, "news", as the last topic for the country.
        assertEquals("news", mSettings.getLastTopic("sn"));
        assertTrue(shows(root, "sport"));
        find(root, "sport").performClick();
        assertTrue(shows(root, "Allez les Lions!"));

        // the thread's own add button does not cover the screen's
        assertFalse(activity.findViewById(R.id.addButton).isShown());
        activity.findViewById(R.id.addMessage).performClick();
        send(activity, "Hello stadium");
        assertTrue(shows(root, "Hello stadium"));
        assertNotNull(serverRow("sport", "Hello stadium"));

        // 5 likes and 1 unlike in the server's data
        find(root, "\u25B2 5").performClick();
        // One tap on each counter: the shown like count moves from 5 to 6, and the server's rows
        // must reach 6 likes and 2 unlikes.
        find(root, "\u25BC 1").performClick();
        assertTrue(shows(root, "\u25B2 6"));
        assertTrue(TestBackend.await(() -> "6".equals(serverRow("sport", "Allez les Lions!").get("likes"))
                && "2".equals(serverRow("sport", "Allez les Lions!").get("unlikes"))));
    }

    /** A static data field of the back-end stand-in, as it serves it. */
    @SuppressWarnings("unchecked")
    private static <T> T serverData(String field) throws ReflectiveOperationException {
        // Reads a private static field by reflection. The returned object is the one the server
        // serves, so changes to it alter later replies until they are undone.
        java.lang.reflect.Field data = BackendServer.class.getDeclaredField(field);
        data.setAccessible(true);
        return (T) data.get(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aShareToACountryWithoutTopicsOpensNone() throws Exception {
        Map<String, Object> topics = (Map<String, Object>) CommunityTest.<Map<String, Object>>serverData("sCommunity").get("topics");
        // put returns the previous topic list, which the finally block writes back so other tests
        // see the usual topics.
        Object kept = topics.put("sn", new ArrayList<String>());
        try {
            Uri image = Uri.parse("content://media.example/images/42");
            CommentsActivity activity = comments(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
            TestBackend.settle(300);
            // With no topics there is nothing to pick: no last topic is stored, and the screen
            // stays open instead of finishing.
            assertEquals(null, mSettings.getLastTopic("sn"));
            assertFalse(activity.isFinishing());
        } finally {
            topics.put("sn", kept);
        }
    }

    @Test
    public void eachCommentListKeepsItsOwnListeners() {
        List<String> taps = new ArrayList<>();
        Map<String, String> row = new HashMap<>();
        row.put("name", "Awa");
        row.put("comment", "Hello");
        List<Map<String, String>> rows = new ArrayList<>(Arrays.asList(row));
        // Both listeners of each adapter append the same label, so the list of taps names the
        // adapter that handled a click.
        CommentRecyclerAdapter first = new CommentRecyclerAdapter(mApp, rows, v -> taps.add("first"), v -> taps.add("first"));
        // a second list alive at once, as the player's chat beside the comments screen
        new CommentRecyclerAdapter(mApp, rows, v -> taps.add("second"), v -> taps.add("second"));
        // A holder is created and bound by hand on a bare FrameLayout; no RecyclerView is needed
        // to click its avatar.
        CommentHolder holder = first.onCreateViewHolder(new FrameLayout(mApp), 0);
        first.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.avatar).performClick();
        // Only "first" may be recorded. A "second" would mean the later adapter's listeners had
        // taken over rows bound by the first.
        assertEquals(Arrays.asList("first"), taps);
    }

    @Test
    public void sharedImageIsUploadedWithTheMessage() {
        Uri image = Uri.parse("content://media.example/images/42");
        // Registers three bytes under the shared URI so that opening it through the content
        // resolver succeeds during the upload.
        shadowOf(mApp.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        CommentsActivity activity = comments(share);
        // the topics are offered; the picked one gets the message with the image
        assertTrue(TestBackend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog topics = ShadowDialog.getLatestDialog();
        // The pick is made in the topic dialog's own view tree, which is separate from the
        // activity's window.
        find(topics.getWindow().getDecorView(), "lutte").performClick();
        send(activity, "Look at this");
        assertTrue(TestBackend.await(() -> serverRow("lutte", "Look at this") != null));
        String media = serverRow("lutte", "Look at this").get("media");
        // The media value is passed as the assertion message, so a failure prints what the server
        // stored.
        assertTrue(media, media.contains("\"media_filetype\":\"image\"") && media.contains("/media/"));
        assertTrue(shows(activity.getWindow().getDecorView(), "Look at this"));
    }

    @Test
    public void aShareOffersItsCountrysTopicsAndARecreatedScreenKeepsOneTopicPane() {
        // Senegal chosen and its topics pulled, then an image shared in Cameroon: Cameroon's topics are offered
        mSettings.saveLastSelectedCode("sn");
        ActivityController<CommentsActivity> senegal = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(mApp, CommentsActivity.class).putExtra("code", "sn")).setup();
        assertTrue(shows(senegal.get().getWindow().getDecorView(), "lutte"));
        Intent share = new Intent(mApp, CommentsActivity.class).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.example/images/7")).putExtra("code", "cm");
        Robolectric.buildActivity(CommentsActivity.class, share).setup();
        assertTrue(TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        View offered = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The share names "cm", so only that country's topics are listed: "sport" is there, while
        // the Senegal topic "lutte" must not be.
        assertTrue(find(offered, "sport") != null && find(offered, "lutte") == null);

        // turned twice: the replaced topic panes' replies land, one pane stays and its tags open their thread
        senegal.recreate();
        TestBackend.settle(300);
        senegal.recreate();
        TestBackend.settle(300);
        View root = senegal.get().getWindow().getDecorView();
        // After two recreations, older topic panes may still get replies during the settles, yet
        // exactly one TopicFragment may be left in the manager.
        assertEquals(1, senegal.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TopicFragment).count());
        assertTrue(shows(root, "sport"));
        find(root, "sport").performClick();
        assertTrue(shows(root, "Allez les Lions!"));
    }

    @Test
    public void nicknameOfAnotherUserIsRefused() {
        // This nickname already belongs to another user in the server data, so the send below is
        // refused.
        mSettings.setUserNickname("Awa");
        CommentsActivity activity = comments(new Intent());
        assertTrue(shows(activity.getWindow().getDecorView(), "The new BRT line is great!"));
        activity.findViewById(R.id.addMessage).performClick();
        send(activity, "Not me");
        assertTrue(TestBackend.await(() -> "The nickname Awa is already taken.".equals(ShadowToast.getTextOfLatestToast())));
        // The toast alone is not enough; the refused comment must also be absent from the server's
        // "news" thread.
        assertFalse(serverRow("news", "Not me") != null);
    }

    private ProfileActivity profile(Intent intent) {
        // The intent must target ProfileActivity before it is built, so a wrong target fails here
        // with a clear class name.
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void usersTabOpensAProfileWithPlaylistAndUploads() {
        mSettings.saveLastSelectedCode("sn");
        Intent intent = new Intent(mApp, FragmentsController.class).putExtra("code", "sn").putExtra("country_name", "Senegal");
        FragmentsController fc = Robolectric.buildActivity(FragmentsController.class, intent).setup().get();
        TestBackend.settle(300);
        fc.findViewById(R.id.BottomNavigation).findViewById(R.id.action_buttom_users).performClick();
        assertTrue(shows(fc.getWindow().getDecorView(), "Awa") && shows(fc.getWindow().getDecorView(), "Kofi"));
        ListView users = fc.findViewById(R.id.users_list);
        // Empties the queue of started activities, so the next read is the one started by the row
        // click.
        while (shadowOf(fc).getNextStartedActivity() != null) { }
        int kofi = 0;
        while (find(users.getChildAt(kofi), "Kofi") == null) kofi++;
        // Position and id are both the child index, which matches the adapter position only while
        // the list is not scrolled.
        users.performItemClick(users.getChildAt(kofi), kofi, kofi);

        ProfileActivity profile = profile(shadowOf(fc).getNextStartedActivity());
        View root = profile.getWindow().getDecorView();
        assertTrue(shows(root, "Kofi"));
        assertTrue(shows(root, "Abidjan Vibes"));
        // the uploads tab, reached through its title: Kofi's photo of the thread
        find(root, "Media").performClick();
        // Tapping the "Media" title must move the pager to page 1, the uploads page, not just show
        // the text.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView uploads = profile.findViewById(R.id.list);
        assertTrue(TestBackend.await(() -> uploads.getAdapter() != null && uploads.getAdapter().getItemCount() == 1));
    }

    @Test
    public void aPlaylistStationWithoutAnImageOpensThePlayer() throws Exception {
        UserComment kofi = new UserComment();
        kofi.setName("Kofi");
        kofi.setFeeduser("kofi@example.org");
        // The station map is taken from the live sStations data, so removing "image" changes what
        // the profile loads. The finally block puts the value back.
        Map<String, Object> vibes = CommunityTest.<List<Map<String, Object>>>serverData("sStations").stream()
                .filter(s -> "Abidjan Vibes".equals(s.get("name"))).findFirst().get();
        Object image = vibes.remove("image");
        try {
            ProfileActivity profile = profile(new Intent(mApp, ProfileActivity.class)
                    .putExtra("UserComment", kofi).putExtra("code", "ci"));
            assertTrue(shows(profile.getWindow().getDecorView(), "Abidjan Vibes"));
            // Drained so the intent read after the play tap is the player's, not one from opening
            // the profile.
            while (shadowOf(profile).getNextStartedActivity() != null) { }
            profile.findViewById(R.id.song_play).performClick();
            Intent player = shadowOf(profile).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        } finally {
            vibes.put("image", image);
        }
    }

    @Test
    public void ownProfileShowsTheStoredUserAndItsEdit() {
        CommentsActivity activity = comments(new Intent());
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, "Awa"));
        // the avatar of the user's own row opens his own profile
        activity.findViewById(R.id.addMessage).performClick();
        send(activity, "Me again");
        assertTrue(shows(root, "Me again"));
        // The profile intent is read right after the avatar tap, so anything queued before it is
        // thrown away first.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        ((View) find(root, "Me again").getParent().getParent()).findViewById(R.id.avatar).performClick();
        Intent mine = shadowOf(activity).getNextStartedActivity();
        // The "myProfile" extra marks the own profile; it is false when missing, so a profile
        // opened without it fails here.
        assertTrue(mine.getBooleanExtra("myProfile", false));

        ProfileActivity profile = profile(mine);
        View header = profile.findViewById(R.id.profil_container);
        assertTrue(shows(header, "Tester") && shows(header, EMAIL));
        shadowOf(profile).clickMenuItem(R.id.action_profile);
        // The nickname edit field belongs to the dialog the menu item opened; its positive button
        // saves, and the header must then show the new name.
        profile.mNicknameEdit.setText("Tess");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows(header, "Tess"));
    }
}
