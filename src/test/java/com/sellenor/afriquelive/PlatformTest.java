/*
 * Robolectric tests of sign-in, push token storage, ad settings and analytics hits, run against
 * TestBackend. main builds FragmentsController directly for the sn country and lets it settle.
 * signIn drives the whole sign-in round trip: the avatar click starts FirebaseUIActivity, which
 * starts SignInActivity for a result. That screen is filled in or cancelled, and its result is
 * handed back to FirebaseUIActivity. The assertions then read what Settings stored and what the
 * drawer header, toasts, logs and tracker show.
 */
package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.firebase.ui.auth.SignInActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.activities.FirebaseUIActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.premium.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private Application mApp;
    private Settings mSettings;

    @Before
    public void setUp() {
        TestBackend.start();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
    }

    private FragmentsController main() {
        // The saved code matches the code extra, so the screen and the Settings agree on the
        // country.
        mSettings.saveLastSelectedCode("sn");
        Intent intent = new Intent(mApp, FragmentsController.class).putExtra("code", "sn").putExtra("country_name", "Senegal");
        FragmentsController fc = Robolectric.buildActivity(FragmentsController.class, intent).setup().get();
        TestBackend.settle(300);
        return fc;
    }

    /** The header avatar opens the sign-in; the stand-in answers with what is typed in it. */
    private FirebaseUIActivity signIn(FragmentsController fc, String email, String name, String photo) {
        // Empties the queue of started intents, so the next intent read comes from the avatar
        // click.
        while (shadowOf(fc).getNextStartedActivity() != null) { }
        fc.mAvatarImageView.performClick();
        Intent auth = shadowOf(fc).getNextStartedActivity();
        assertEquals(FirebaseUIActivity.class.getName(), auth.getComponent().getClassName());
        FirebaseUIActivity ui = Robolectric.buildActivity(FirebaseUIActivity.class, auth).setup().get();
        // The request code 123 is asserted as sent; receiveResult below finds the request by its
        // intent, so the same request.intent is passed back.
        ShadowActivity.IntentForResult request = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        View root = screen.getWindow().getDecorView();
        // A null email takes the cancel path, while any other value fills the three tagged fields
        // and signs in.
        if (email == null) {
            root.findViewWithTag("cancel").performClick();
        } else {
            ((EditText) root.findViewWithTag("email")).setText(email);
            ((EditText) root.findViewWithTag("name")).setText(name);
            ((EditText) root.findViewWithTag("photo")).setText(photo);
            root.findViewWithTag("sign_in").performClick();
        }
        assertTrue(screen.isFinishing());
        // The finished screen's result code and data go to FirebaseUIActivity's result handling,
        // which must finish that activity on either outcome.
        shadowOf(ui).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(ui.isFinishing());
        return ui;
    }

    @Test
    public void signInStoresTheUserAndUpdatesTheDrawerHeader() {
        FragmentsController fc = main();
        signIn(fc, "moussa@example.org", "Moussa", "http://127.0.0.1/moussa.png");
        assertEquals("moussa@example.org", mSettings.getUserEmail());
        assertEquals("Moussa", mSettings.getUserNickname());
        assertEquals("http://127.0.0.1/moussa.png", mSettings.getMyAvatarUrl());
        assertTrue(mSettings.hasAccountAccess());
        // The header group is awaited rather than checked at once, and it must hold exactly one
        // view, showing the nickname.
        ViewGroup header = fc.mAvatarImageView.getRootView().findViewById(R.id.header_tag_group);
        assertTrue(TestBackend.await(() -> header.getChildCount() == 1
                && "Moussa".equals(((TextView) header.getChildAt(0)).getText().toString())));
    }

    @Test
    public void failedSignInSaysSoAndStoresNothing() {
        FragmentsController fc = main();
        signIn(fc, null, null, null);
        // A cancelled sign-in shows the login_failed string as a toast and leaves no account and
        // no email stored.
        assertEquals(fc.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(mSettings.hasAccountAccess());
        assertEquals(null, mSettings.getUserEmail());
    }

    @Test
    public void pushTokenIsAskedOnceAndStored() {
        Robolectric.buildActivity(CountryActivity.class).setup();
        // getResult reads the token from the task straight away, which only works because the task
        // is already complete here.
        final String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(TestBackend.await(() -> token.equals(mSettings.getRegID())));
        // a stored token is not asked for again
        mSettings.setRegID("stored-token");
        Robolectric.buildActivity(CountryActivity.class).setup();
        TestBackend.settle(1000);
        assertEquals("stored-token", mSettings.getRegID());
    }

    @Test
    public void noAdIsRequestedWhenAdsAreOffAndTheInterstitialCountIsKept() {
        // This build's resources turn ads off, which every check below relies on.
        assertFalse(mApp.getResources().getBoolean(R.bool.show_ads));
        FragmentsController fc = main();
        // 307: the main screen's ads, once its news categories are known
        fc.sendPrivateMessage(307, null);
        Intent profile = new Intent(mApp, ProfileActivity.class).putExtra("code", "sn");
        ProfileActivity pa = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // Runs every main-looper task due within the next five seconds, so delayed ad work would
        // have run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, fc.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, pa.findViewById(R.id.adView).getVisibility());
        // Any log line under the tag Ads that starts with banner or interstitial counts as an ad
        // request and fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            assertFalse(item.msg, item.msg.startsWith("banner") || item.msg.startsWith("interstitial"));
        }
        // one interstitial every 5 checks: the screens above used none of them
        for (int i = 1; i < 5; i++) {
            assertFalse(mSettings.shouldShowInterstitialAds());
            assertFalse(mSettings.shouldShowNewsInterstitialAds());
        }
        // Worked case: calls one to four of each counter return false and the fifth returns true,
        // so the two counters run separately and neither was used up by the screens.
        assertTrue(mSettings.shouldShowInterstitialAds());
        assertTrue(mSettings.shouldShowNewsInterstitialAds());
        // After a true result the count starts again, so the very next news check is false.
        assertFalse(mSettings.shouldShowNewsInterstitialAds());
        // After a reset, four more calls return false and the fifth returns true again.
        mSettings.resetShowNewsInterstitialAds();
        for (int i = 1; i < 5; i++) assertFalse(mSettings.shouldShowNewsInterstitialAds());
        assertTrue(mSettings.shouldShowNewsInterstitialAds());
    }

    @Test
    public void theApplicationHandsOutOneTrackerAndScreensSendHits() {
        assertTrue(mApp instanceof GoogleAnalyticsApp);
        Tracker tracker = ((GoogleAnalyticsApp) mApp).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        // getTracker hands back the same instance for the same name, so hits from every screen
        // collect on one tracker.
        assertSame(tracker, ((GoogleAnalyticsApp) mApp).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER));
        Robolectric.buildActivity(CountryActivity.class).setup();
        main();
        assertTrue(TestBackend.await(() -> tracker.getHits().size() >= 2));
        Map<String, String> home = tracker.getHits().get(0), controller = tracker.getHits().get(1);
        // The first hit is CountryActivity's screen view: &cd holds the screen name and &t the hit
        // type.
        assertEquals("Home", home.get("&cd"));
        assertEquals("screenview", home.get("&t"));
        assertEquals("Controller/sn", controller.get("&cd"));
        // The main screen's hit names the screen with the country code and also carries the code
        // under a custom CODE key.
        assertEquals("sn", controller.get("CODE"));
    }
}
