/*
 * Drives MainActivity under Robolectric to check that the account buttons open the backend's web
 * pages in a WebViewFragment, and what follows from those pages. Each test builds a fresh activity
 * against the server that AppTestBase starts. loadedUrl reads the URL that the WebView last
 * loaded. Robolectric runs no page script, so the registration test fetches the page's answer
 * itself and passes its PontoProtocol call to the app through callFromPage. The offline test
 * removes the active network so that the error dialog appears instead of a page.
 */
package it.upmap.upmap.account;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.R;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.WebViewFragment;
import it.upmap.upmap.ui.fragments.help.HelpFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5-J7: the account's web pages (new account, forgotten password, user profile). */
public class AccountPagesTest extends AccountTestBase {

    private static String loadedUrl(MainActivity activity) {
        // Lets the fragment change posted by the click run before the shown fragment and the
        // WebView are read.
        idle(100);
        assertTrue(shown(activity) instanceof WebViewFragment);
        return shadowOf((WebView) activity.findViewById(R.id.fragmentWebView_webView)).getLastLoadedUrl();
    }

    private MainActivity loginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    @Test
    public void newAccountCreatedOnTheRegistrationPageIsLoggedInAtOnce() throws Exception {
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.button_createNewAccount).performClick();
        // The expected URL is the server's base URL plus the page path, because upmap.server
        // points the app at that server.
        assertEquals(server.url() + "/webviews/registration", loadedUrl(activity));

        // the rider sends the page's form; its answer hands the new account's token to the app
        String answer = fetchPage(server.url() + "/webviews/registration", "email=new.rider%40example.com&password=secret1&lang=en");
        // Index 0 picks the first PontoProtocol.request call in the answer and decodes its JSON
        // string argument before invoking the app's bridge, as the page's script would.
        callFromPage((WebView) activity.findViewById(R.id.fragmentWebView_webView), answer, 0);

        // The login that follows goes over real HTTP to the local server, so this polls in real
        // time for up to 10 s until the help walkthrough shown after a login appears.
        assertTrue(idleUntil(() -> shown(activity) instanceof HelpFragment, 10000));
        assertTrue(Utility.isTokenAlreadySaved());
        // Shows that the app went on to download the light profile after receiving the new
        // account's token.
        assertTrue(server.requests().contains("GET /api/v1/profileLight"));
    }

    @Test
    public void forgottenPasswordOpensTheResetPage() {
        MainActivity activity = loginScreen();
        activity.findViewById(R.id.textView_forgottenPassword).performClick();
        assertEquals(server.url() + "/webviews/reset", loadedUrl(activity));

        // Back returns to the Login screen
        activity.onBackPressed();
        idle(100);
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void modifyInTheProfileOpensTheUserProfilePage() {
        // A saved token and one stored device let the activity open on Home, whose profile button
        // is tapped below.
        Utility.saveUserLogin("riderToken74");
        MotorcycleDevice device = new MotorcycleDevice();
        device.deviceSerial = "UPM000105";
        device.modelCodeEos = "M0001";
        device.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap waits until Home's loading dialog has closed, so the download's answer does not
        // arrive while Profile is shown.
        waitForDownloads();
        activity.findViewById(R.id.btn_home_profile_v1).performClick();
        idle(100);
        assertTrue(shown(activity) instanceof ProfileFragment);

        activity.findViewById(R.id.button_profileHeaderModify).performClick();
        // The expected URL carries the token saved above and lang=en as query parameters.
        assertEquals(server.url() + "/webviews/userprofile?token=riderToken74&lang=en", loadedUrl(activity));
    }

    @Test
    public void offlinePageOffersRetryAndCancel() {
        MainActivity activity = loginScreen();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline, so the button shows an error
        // dialog instead of loading the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button_createNewAccount).performClick();
        idle(100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SweetAlertDialog && dialog.isShowing());
        // The dialog must be a visible SweetAlertDialog whose window contains the web view error
        // text.
        assertTrue(showsText(dialog.getWindow().getDecorView(), activity.getString(R.string.loading_webViewError)));

        // Cancel leaves the page
        dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        idle(100);
        // Cancel leaves the WebViewFragment, so the Login screen it covered shows again.
        assertTrue(shown(activity) instanceof LoginFragment);
    }
}
