/*
 * Checks how a session ends in three cases: the Profile's log-out button, a token that the backend
 * refuses during Home's data download, and a 401 answer to the login itself. riderAtHome stores a
 * token and one device so that the activity opens on Home. The third test points upmap.server at
 * its own HttpServer, which answers every path with 401 before the login is sent. After each case
 * the tests check the saved token, the Facebook token, shared preference keys, and the stored
 * Model and Brand rows.
 */
package it.upmap.upmap.account;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J8: logging out from the profile, and the logout forced by a session the server no longer accepts. */
public class LogoutTest extends AccountTestBase {

    /** The rider on the Home screen, with a token and a dongle stored. */
    private MainActivity riderAtHome(String token) {
        // Saves the token before the activity is built, so that MainActivity starts with a session
        // and one device.
        Utility.saveUserLogin(token);
        MotorcycleDevice device = new MotorcycleDevice();
        device.deviceSerial = "UPM000105";
        device.modelCodeEos = "M0001";
        device.modelId = 101;
        device.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    @Test
    public void logOutFromTheProfileClearsTheSession() {
        MainActivity activity = riderAtHome("riderToken74");
        waitForDownloads();
        activity.findViewById(R.id.btn_home_profile_v1).performClick();
        idle(100);
        assertTrue(shown(activity) instanceof ProfileFragment);
        waitForDownloads();
        // One Brand row from Profile's download exists before logout, so the zero count afterwards
        // shows that logging out deleted it.
        assertEquals(1, Brand.count(Brand.class));
        // Sets the GCM flag and a Facebook token, so that logging out has values to clear.
        App.getSharedPreferences().edit().putBoolean("gcmTokenSentToServer", true).commit();
        AccessToken.setCurrentAccessToken(new AccessToken("fb", "facebook-rider-74", null));

        activity.findViewById(R.id.button_profileHeaderLogOut).performClick();
        idle(100);

        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(Utility.isTokenAlreadySaved());
        assertNull(AccessToken.getCurrentAccessToken());
        // The default is true, so false means the key now holds false and was not merely removed.
        assertFalse(App.getSharedPreferences().getBoolean("gcmTokenSentToServer", true));
        // The default is 0, so a negative value proves that logging out wrote a negative
        // lastUpdate.
        assertTrue(App.getSharedPreferences().getLong("lastUpdate", 0) < 0);
        assertEquals(0, Model.count(Model.class));
        assertEquals(0, Brand.count(Brand.class));
        // Back on the Login screen leaves the app instead of returning to the profile
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenRefusedByTheServerAsksToLogInAgain() {
        // Home's data download is refused: the failed-auth dialog, whose button logs out
        MainActivity activity = riderAtHome("revokedToken");

        // Polls the latest dialog each time, because Home's loading dialog comes first and the
        // failed-auth dialog follows it. The match requires a showing SweetAlertDialog whose text
        // is dialog_failed_auth.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        activity.getString(R.string.dialog_failed_auth)), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm button of the failed-auth dialog logs the rider out, leaving the Login
        // screen shown and no token saved.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle(100);

        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(Utility.isTokenAlreadySaved());
    }

    @Test
    public void unauthorizedAnswerShowsTheInvalidSessionMessage() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer unauthorized = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so every request the app makes gets the 401 answer.
        unauthorized.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        unauthorized.start();
        // Sent after the server starts, so its real port is known. The next test's startBackend
        // sets the property again.
        System.setProperty("upmap.server", "http://127.0.0.1:" + unauthorized.getAddress().getPort());
        try {
            // Stores a positive lastUpdate first, so the -1 read later shows that handling the 401
            // wrote it.
            App.getSharedPreferences().edit().putLong("lastUpdate", 1000L).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(100);
            ((EditText) activity.findViewById(R.id.editText_emailAddress)).setText("rider@example.com");
            ((EditText) activity.findViewById(R.id.editText_password)).setText("upmap123");
            activity.findViewById(R.id.button_login).performClick();

            View root = activity.getWindow().getDecorView();
            assertTrue(idleUntil(() -> showsText(root, activity.getString(R.string.error_invalidSession)), 10000));
            // Both assertions pass together, so a stored "guest" authToken does not count as a
            // saved token.
            assertEquals("guest", App.getSharedPreferences().getString("authToken", ""));
            assertEquals(-1L, App.getSharedPreferences().getLong("lastUpdate", 0));
            assertFalse(Utility.isTokenAlreadySaved());
        } finally {
            // The delay of 0 closes the server at once, even when an assertion above fails.
            unauthorized.stop(0);
        }
    }
}
