/*
 * Drives the Login screen of MainActivity through e-mail logins, the Login button's input check, a
 * wrong password, a rider without devices, and Google and Facebook sign-in. For the social logins,
 * the click starts the provider's activity for a result. answerProviderScreen builds that activity
 * under Robolectric and passes its result code and intent back to MainActivity, using the account
 * set beforehand with GoogleStandInAccount or FacebookStandInAccount. A successful login passes
 * through the help walkthrough, which finishHelp taps through. assertRiderDataStored then checks
 * the stored token, device, model and brand.
 */
package it.upmap.upmap.account;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookStandInAccount;
import com.google.android.gms.auth.api.signin.GoogleStandInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.StartConfigurationWizardFragment;
import it.upmap.upmap.ui.fragments.WebViewFragment;
import it.upmap.upmap.ui.fragments.help.HelpFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J4: logging in with e-mail and password, with Google and with Facebook. */
public class LoginTest extends AccountTestBase {

    @After
    public void clearSignInAccounts() {
        GoogleStandInAccount.clear();
        FacebookStandInAccount.clear();
    }

    private MainActivity loginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Every test starts from the Login screen, and this assertion fails at once if the
        // activity opened elsewhere.
        assertTrue(shown(activity) instanceof LoginFragment);
        return activity;
    }

    /**
     * The tests read isEnabled right after typing, without idling, so the button's state is
     * expected to follow setText at once. Each call replaces both fields.
     */
    private static void type(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editText_emailAddress)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
    }

    /** Runs the provider's screen that the Login screen started and hands its answer back. */
    private static void answerProviderScreen(MainActivity activity, Class<? extends Activity> screen) {
        // Takes the oldest activity started for a result that has not been read yet. If the click
        // started none this is null, and the test fails on request.intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // setup runs create, start and resume. The provider activity has to set its result during
        // these callbacks, because the code and intent are read right after.
        Activity provider = Robolectric.buildActivity(screen, request.intent).setup().get();
        // Delivers onActivityResult to MainActivity as if the provider screen had finished.
        shadowOf(activity).receiveResult(request.intent, shadowOf(provider).getResultCode(),
                shadowOf(provider).getResultIntent());
    }

    /** Taps through the help walkthrough that follows a login. */
    private static void finishHelp(MainActivity activity) {
        // The login answer arrives over HTTP, so this polls for up to 10 s until the walkthrough
        // shows.
        assertTrue(idleUntil(() -> shown(activity) instanceof HelpFragment, 10000));
        Button next = (Button) activity.findViewById(R.id.button_next_step);
        // Four Next taps, each followed by 500 ms of idling. The callers then expect the screen
        // that comes after the walkthrough.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            idle(500);
        }
    }

    /** The session of rider 74, once Home's own download is over: a token and the profile's device with its model and brand. */
    private void assertRiderDataStored() {
        // Waits for Home's loading dialog to close first, so the stored rows are read once that
        // download has ended.
        waitForDownloads();
        assertTrue(Utility.isTokenAlreadySaved());
        // Device rows are written after the HTTP answer, so this polls for them instead of reading
        // at once.
        assertTrue(idleUntil(() -> MotorcycleDevice.count(MotorcycleDevice.class) > 0, 10000));
        MotorcycleDevice device = MotorcycleDevice.listAll(MotorcycleDevice.class).get(0);
        // These values are what the tests expect the backend to hold for rider 74: dongle
        // UPM000105, model M0001 and brand Alpha Moto.
        assertEquals("UPM000105", device.deviceSerial);
        assertEquals("M0001", Model.listAll(Model.class).get(0).codeEOS);
        assertEquals("Alpha Moto", Brand.listAll(Brand.class).get(0).description);
    }

    @Test
    public void emailLoginDownloadsTheProfileAndOpensHome() {
        MainActivity activity = loginScreen();
        type(activity, "rider@example.com", "upmap123");
        activity.findViewById(R.id.button_login).performClick();

        finishHelp(activity);
        assertTrue(shown(activity) instanceof MainMenuFragment);
        // Confirms that the credentials went to the backend's login endpoint.
        assertTrue(server.requests().contains("POST /api/v1/login"));
        assertRiderDataStored();
    }

    @Test
    public void loginButtonWaitsForAValidEmailAndAPassword() {
        MainActivity activity = loginScreen();
        View login = activity.findViewById(R.id.button_login);
        // Empty fields keep the button off. "rider@example" has no dot after the @ and keeps it
        // off, an empty password keeps it off, and a one-character password with a full address
        // turns it on.
        assertFalse(login.isEnabled());
        type(activity, "rider@example", "upmap123");
        assertFalse(login.isEnabled());
        type(activity, "rider@example.com", "");
        assertFalse(login.isEnabled());
        type(activity, "rider@example.com", "x");
        assertTrue(login.isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheInvalidUserMessage() {
        MainActivity activity = loginScreen();
        type(activity, "rider@example.com", "wrong");
        activity.findViewById(R.id.button_login).performClick();

        View root = activity.getWindow().getDecorView();
        String message = activity.getString(R.string.alert_invalid_user);
        // The message is looked for in the activity's own window, so a text shown in a separate
        // dialog window would not match.
        assertTrue(idleUntil(() -> showsText(root, message), 10000));
        assertTrue(shown(activity) instanceof LoginFragment);
        // A refused login must leave no token behind.
        assertFalse(Utility.isTokenAlreadySaved());
    }

    @Test
    public void riderWithoutDevicesIsSentToTheConfigurationAfterLogin() {
        MainActivity activity = loginScreen();
        // The test expects this account to have no devices, so after the walkthrough the app opens
        // the configuration start and stores no MotorcycleDevice.
        type(activity, "newrider@example.com", "upmap456");
        activity.findViewById(R.id.button_login).performClick();

        finishHelp(activity);
        assertTrue(shown(activity) instanceof StartConfigurationWizardFragment);
        assertTrue(Utility.isTokenAlreadySaved());
        assertEquals(0, MotorcycleDevice.count(MotorcycleDevice.class));
    }

    @Test
    public void googleLoginOfAKnownAccount() {
        // Arguments are id, e-mail, name and token, in that order, as the registration URL in the
        // next test shows.
        GoogleStandInAccount.set("google-rider-74", "rider@gmail.example", "Rider", "google-oauth-74");
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.button_googleSignIn).performClick();
        answerProviderScreen(activity, SignInActivity.class);

        finishHelp(activity);
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertRiderDataStored();
    }

    @Test
    public void googleLoginOfAnUnknownAccountOpensTheRegistration() {
        GoogleStandInAccount.set("google-new-1", "new@gmail.example", "New", "google-oauth-new");
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.button_googleSignIn).performClick();
        answerProviderScreen(activity, SignInActivity.class);

        assertTrue(idleUntil(() -> shown(activity) instanceof WebViewFragment, 10000));
        idle(100);
        WebView page = (WebView) activity.findViewById(R.id.fragmentWebView_webView);
        // GOO marks Google, socialUserToken comes from the fourth argument of set, and
        // socialUserId comes from the first.
        assertEquals(server.url() + "/webviews/registration?typeAuthentication=GOO&socialUserToken=google-oauth-new"
                + "&socialUserId=google-new-1&lang=en", shadowOf(page).getLastLoadedUrl());
        // No token is saved, because the registration page has not been completed.
        assertFalse(Utility.isTokenAlreadySaved());
    }

    @Test
    public void cancelledGoogleSignInShowsTheAuthFailure() {
        // No account is set, so the sign-in screen returns none, and the app shows
        // error_auth_failed without leaving Login.
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.button_googleSignIn).performClick();
        answerProviderScreen(activity, SignInActivity.class);

        View root = activity.getWindow().getDecorView();
        assertTrue(idleUntil(() -> showsText(root, activity.getString(R.string.error_auth_failed)), 3000));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void googleLoginWhoseAccountCheckFailsShowsTheAuthFailure() {
        GoogleStandInAccount.set("google-rider-74", "rider@gmail.example", "Rider", "google-oauth-74");
        MainActivity activity = loginScreen();
        // Port 1 on localhost is expected to refuse connections. It is set after the screen is
        // built and before the click, so only the account check after sign-in fails.
        System.setProperty("upmap.server", "http://127.0.0.1:1");   // the backend cannot be reached
        activity.findViewById(R.id.button_googleSignIn).performClick();
        answerProviderScreen(activity, SignInActivity.class);

        View root = activity.getWindow().getDecorView();
        assertTrue(idleUntil(() -> showsText(root, activity.getString(R.string.error_auth_failed)), 10000));
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(Utility.isTokenAlreadySaved());
        // Points upmap.server back at the test's server. The next test's startBackend sets the
        // property again in any case.
        server.useForApp();
    }

    @Test
    public void facebookLoginOfAKnownAccount() {
        // Arguments are id, name, e-mail and token, in that order, matching the URL expected in
        // the unknown-account test.
        FacebookStandInAccount.set("facebook-rider-74", "Rider", "rider@fb.example", "fb-token-74");
        // a Facebook session left from before ends when the Login screen shows
        AccessToken.setCurrentAccessToken(new AccessToken("old-fb-token", "facebook-rider-74", null));
        MainActivity activity = loginScreen();
        // The Login screen ended the Facebook session set just above when it showed.
        assertNull(AccessToken.getCurrentAccessToken());
        activity.findViewById(R.id.button_facebookSignIn).performClick();
        answerProviderScreen(activity, FacebookActivity.class);

        finishHelp(activity);
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertRiderDataStored();
    }

    @Test
    public void facebookLoginOfAnUnknownAccountOpensTheRegistration() {
        FacebookStandInAccount.set("facebook-new-9", "New", "new@fb.example", "fb-token-new");
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.button_facebookSignIn).performClick();
        answerProviderScreen(activity, FacebookActivity.class);

        assertTrue(idleUntil(() -> shown(activity) instanceof WebViewFragment, 10000));
        idle(100);
        WebView page = (WebView) activity.findViewById(R.id.fragmentWebView_webView);
        // FAC marks Facebook, with the token and id taken from the account set at the start of the
        // test.
        assertEquals(server.url() + "/webviews/registration?typeAuthentication=FAC&socialUserToken=fb-token-new"
                + "&socialUserId=facebook-new-9&lang=en", shadowOf(page).getLastLoadedUrl());
    }
}
