/*
 * Exercises MainActivity.shareGeneral and shareFacebook. The app downloads an image URL from the
 * test server, then starts a chooser with a content Uri or Facebook's share activity, and shows a
 * message instead when it is offline or the image cannot be used. The success tests reach the
 * share call the way a rider does: they open the store, find a map page's link in its HTML, and
 * have the page's share button run in the app's WebView. The failure test calls the methods
 * directly. Started activities are read from the Robolectric shadow, skipping the permission
 * requests made at start.
 */
package it.upmap.upmap.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookStandInAccount;
import com.facebook.share.model.SharePhotoContent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J41: a page's share button has the app download the server's image and share it through the chooser or Facebook. */
public class ShareImageTest extends AppTestBase {

    /**
     * Clears the Facebook account and returns StrictMode to its lax policy, so the strict policy
     * of the first test does not carry over.
     */
    @After
    public void clearFacebookAccount() {
        FacebookStandInAccount.clear();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Test
    public void shareGeneralOpensTheChooserWithTheDownloadedImage() throws Exception {
        // what Android sets for apps targeting 24+: a file:// Uri handed to another app is an error
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shareFromTheMapPage(activity, 0);

        assertTrue(idleUntil(() -> peekStarted(activity) != null, 10000));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - UpMap"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider with read permission granted. The
        // file sits under UpMap in external storage and has the same bytes as the server's
        // share.png.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("it.upmap.upmap.fileprovider", image.getAuthority());
        File shared = new File(Environment.getExternalStorageDirectory(), "UpMap/" + image.getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/share.png")), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void shareFacebookPostsThePictureThroughTheShareDialog() throws Exception {
        // Sets the Facebook account the share uses.
        FacebookStandInAccount.set("facebook-rider-74", "Rider", "rider@example.com", "fb-token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shareFromTheMapPage(activity, 1);

        assertTrue(idleUntil(() -> peekStarted(activity) != null, 10000));
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // Starting the FacebookActivity with the app's intent runs the share. getLastSharedContent
        // gives what was posted: a 320x240 bitmap.
        Robolectric.buildActivity(FacebookActivity.class, dialog).setup();
        SharePhotoContent posted = FacebookActivity.getLastSharedContent();
        assertNotNull(posted);
        Bitmap picture = posted.getPhotos().get(0).getBitmap();
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void offlineOversizeMissingAndEmptyImagesShareNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // an image of more than 12 MB once decoded
        activity.shareFacebook(server.url() + "/images/poster.png");
        assertTrue(idleUntil(() -> shows(activity, "The image is too large to be shared."), 10000));

        // an image the server does not have, and no image at all (ignored)
        activity.shareGeneral(server.url() + "/images/missing.png", "text");
        // The missing image is still requested. After that, an empty URL and a null one make no
        // request, which the unchanged request count shows.
        assertTrue(idleUntil(() -> server.requests().contains("GET /images/missing.png"), 5000));
        int requests = server.requests().size();
        activity.shareGeneral("", "text");
        activity.shareFacebook(null);
        idle(500);
        assertEquals(requests, server.requests().size());

        // offline
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the share shows a message and sends nothing to the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.shareGeneral(server.url() + "/images/share.png", "text");
        assertTrue(idleUntil(() -> shows(activity, "Sharing needs an internet connection. Please try again later."), 5000));
        assertEquals(requests, server.requests().size());

        // None of the attempts above started a chooser or a Facebook activity.
        assertNull("nothing was shared", peekStarted(activity));
    }

    /** The rider opens the store, then a map's page, and presses its share button (0) or its Facebook one (1). */
    private void shareFromTheMapPage(MainActivity activity, int button) throws Exception {
        // Issues a login token for the rider, opens the store WebView section with it in English,
        // and idles 100 ms.
        String token = server.issueToken("rider@example.com");
        activity.changeAppSection(R.string.tag_fragment_main_menu_store_web_view, null, token, "en");
        idle(100);
        // Takes the first storedetail link in the store's HTML. The &amp; entities are turned back
        // into & before that page is fetched.
        Matcher map = Pattern.compile("href=\"(/webviews/storedetail[^\"]+)\"")
                .matcher(fetchPage(server.url() + "/webviews/store?token=" + token + "&lang=en", null));
        assertTrue(map.find());
        String page = fetchPage(server.url() + map.group(1).replace("&amp;", "&"), null);
        // Hands the map page and the button index to AppTestBase's callFromPage, together with the
        // app's WebView.
        callFromPage((WebView) activity.findViewById(R.id.fragmentWebView_webView), page, button);
    }

    /** The activity the app starts next, passing over the permission requests of its start. */
    private static Intent peekStarted(MainActivity activity) {
        // Skips, by consuming them, any permission-request intents at the head of the
        // started-activities queue. What is returned is only peeked, so the caller can still take
        // it with getNextStartedActivity.
        Intent next;
        while ((next = shadowOf(activity).peekNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static boolean shows(MainActivity activity, String text) {
        return hasText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search over the window's views for a visible TextView whose text has the same
     * characters.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
