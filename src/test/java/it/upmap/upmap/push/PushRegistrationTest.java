/*
 * Checks that the GCM token the app obtains is saved under gcmToken and is posted to the server
 * only once a login token exists, with gcmTokenSentToServer marking the send.
 * InstanceID.setStandInToken chooses what GCM returns, and null means no token; the @After reset
 * keeps one test's value from reaching the next.
 */
package it.upmap.upmap.push;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.gcm.GCMManager;
import it.upmap.upmap.ui.MainActivity;
import stubs.server.BackendServer.NotificationTokenRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J39: the push token GCM gives is stored and reaches the server once the rider is logged in. */
public class PushRegistrationTest extends AppTestBase {

    @After
    public void clearStandInToken() {
        InstanceID.setStandInToken(null);
    }

    @Test
    public void tokenTakenAtStartIsSentWhenTheRiderLogsIn() {
        InstanceID.setStandInToken("gcm-token-A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = App.getSharedPreferences();

        // The token is stored at start, but the server receives nothing until the login.
        assertTrue(idleUntil(() -> "gcm-token-A".equals(prefs.getString("gcmToken", "")), 5000));
        idle(500);
        assertTrue("nothing is sent before the login", server.notificationTokens().isEmpty());

        ((EditText) activity.findViewById(R.id.editText_emailAddress)).setText("rider@example.com");
        ((EditText) activity.findViewById(R.id.editText_password)).setText("upmap123");
        activity.findViewById(R.id.button_login).performClick();

        assertTrue(idleUntil(() -> prefs.getBoolean("gcmTokenSentToServer", false), 10000));
        assertEquals(new NotificationTokenRecord("74", "gcm-token-A", "AND"), server.notificationTokens().get(0));
    }

    @Test
    public void aNewTokenIsSentAgainTheSameOneOnceAndNoneWithoutGcm() {
        SharedPreferences prefs = App.getSharedPreferences();
        prefs.edit().putString("loggedUserToken", "riderToken74").commit();
        GCMManager gcm = new GCMManager(RuntimeEnvironment.getApplication());

        // GCM not reachable: no token to store or send
        gcm.startGCMService();
        // Never true, so the looper runs the whole 1000 ms. No token is stored when GCM gives
        // none.
        idleUntil(() -> false, 1000);
        assertEquals("", prefs.getString("gcmToken", ""));

        InstanceID.setStandInToken("gcm-token-A");
        gcm.startGCMService();
        assertTrue(idleUntil(() -> prefs.getBoolean("gcmTokenSentToServer", false), 5000));
        // the next start with the same token sends nothing
        gcm.startGCMService();
        idleUntil(() -> false, 1000);
        // A repeat start with an unchanged token adds nothing, so the server still holds exactly
        // one record.
        assertEquals(1, server.notificationTokens().size());

        // GCM renewed the token: the new one is sent
        InstanceID.setStandInToken("gcm-token-B");
        gcm.startGCMService();
        assertTrue(idleUntil(() -> server.notificationTokens().size() == 2, 5000));
        assertEquals("gcm-token-B", server.notificationTokens().get(1).notificationToken());
        assertEquals("gcm-token-B", prefs.getString("gcmToken", ""));
    }
}
