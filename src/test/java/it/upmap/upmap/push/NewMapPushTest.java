/*
 * Checks how the app reacts to a GCM message about map 12. The message is delivered through the
 * service the manifest registers for the RECEIVE intent. The test then looks for a
 * SweetAlertDialog while MainActivity is in front, or a posted Notification while it is stopped,
 * and follows either one to the maps list's install offer. Each test first logs the rider in on
 * the login screen and reopens the app at home, because what the app shows depends on the login
 * token and the current AppSection. Dialogs are found by title in ShadowDialog's list of shown
 * dialogs, and buttons by walking the dialog's view tree for their visible text.
 */
package it.upmap.upmap.push;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.gcm.ListenerService;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.help.HelpFragment;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J38: a push about a newly bought map (mapping 12 "Eco", bought but not installed) shows the dialog
 * in front or a notification behind, and both lead to the maps list offering to install it.
 */
public class NewMapPushTest extends AppTestBase {

    /**
     * The payload goes in the message's data extra: an alert text, plus MAP as the entity kind and
     * 12 as its id.
     */
    private static final String MAP_MESSAGE =
            "{\"alert\":\"New map\",\"entityName\":\"MAP\",\"entityId\":\"12\"}";

    @Test
    public void inFrontTheDialogLeadsToTheMapsListAndTheInstallOffer() {
        // In front at home, the message shows the dialog. Its Open button leads to the install
        // offer on this same activity.
        ActivityController<MainActivity> home = riderAtHome();

        deliverPush(MAP_MESSAGE);
        SweetAlertDialog dialog = waitForDialog("New map available");
        assertEquals("A new map for your motorcycle is available in your profile.", dialog.getContentText());
        tap(dialog, "Open");

        assertInstallOffer(home.get());
    }

    @Test
    public void behindANotificationOpensTheAppOnTheMapsListAndTheInstallOffer() {
        ActivityController<MainActivity> home = riderAtHome();
        // Pausing and stopping the activity puts the app behind, where a notification is expected
        // instead of a dialog.
        home.pause().stop();

        deliverPush(MAP_MESSAGE);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).size() == 1, 5000));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New map available", shadowOf(notification).getContentTitle().toString());
        assertEquals(R.drawable.androidnotification, notification.getSmallIcon().getResId());
        // A notification channel has to exist for the channel id the notification carries.
        assertNotNull("posted on a channel of the app", nm.getNotificationChannel(notification.getChannelId()));
        assertNull("no dialog while the app is behind", findDialog("New map available"));

        // The notification's PendingIntent keeps the Intent it would start. Starting a new
        // activity with it, after destroying the old one, plays the rider's tap on the
        // notification.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        home.destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();

        assertInstallOffer(activity);
    }

    @Test
    public void nothingIsShownWhileInstallingNorOnTheStoreNorWhenLoggedOut() {
        ActivityController<MainActivity> home = riderAtHome();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // in front, in the map installation section
        home.get().setCurrentAppSection(MainActivity.AppSection.INSTALL_MAP);
        // The first two deliveries happen in front but in a section where no dialog is expected.
        // The third happens behind, after the stored token is cleared.
        deliverPush(MAP_MESSAGE);
        // in front, on the store
        home.get().setCurrentAppSection(MainActivity.AppSection.STORE);
        deliverPush(MAP_MESSAGE);
        // behind, after logging out
        home.get().setCurrentAppSection(MainActivity.AppSection.HOME);
        home.pause().stop();
        it.upmap.upmap.core.Utility.resetStoredToken();
        deliverPush(MAP_MESSAGE);

        // A single idle after all three deliveries, then one check that neither a dialog nor a
        // notification appeared for any of them.
        idle(500);
        assertNull(findDialog("New map available"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aScreenLeftMeanwhileGetsNoDialogAndWithNoScreenLeftANotificationIsPosted() {
        ActivityController<MainActivity> home = riderAtHome();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // the rider leaves the app (Back) while the message is handled: the dialog it posted is not shown
        Bundle data = new Bundle();
        data.putString("data", MAP_MESSAGE);
        // Calling onMessageReceived directly on a new ListenerService starts handling the message,
        // and the activity is destroyed right after. The 300 ms idle lets any dialog it posted
        // come due.
        Robolectric.buildService(ListenerService.class).create().get().onMessageReceived("sender", data);
        home.pause().stop().destroy();
        idle(300);
        assertNull(findDialog("New map available"));

        // with no screen left, the next message is a notification
        deliverPush(MAP_MESSAGE);
        // With no activity left, the next delivery posts a notification.
        assertTrue(idleUntil(() -> shadowOf(nm).size() == 1, 5000));
    }

    // ------------------------------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the rider in on the login screen, then opens the app again: the main menu. */
    private ActivityController<MainActivity> riderAtHome() {
        // Logs in on the first screen and waits up to 15 s for the help screen that follows the
        // login.
        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = login.get();
        ((EditText) activity.findViewById(R.id.editText_emailAddress)).setText("rider@example.com");
        ((EditText) activity.findViewById(R.id.editText_password)).setText("upmap123");
        activity.findViewById(R.id.button_login).performClick();
        assertTrue(idleUntil(() -> current(activity) instanceof HelpFragment, 15000));
        login.pause().stop().destroy();

        // The second activity starts with the stored login. It has to reach MainMenuFragment with
        // the HOME section, and then idles 1000 ms before the message is sent.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(idleUntil(() -> current(home.get()) instanceof MainMenuFragment
                && home.get().getCurrentAppSection() == MainActivity.AppSection.HOME, 10000));
        idle(1000);
        return home;
    }

    private static Fragment current(MainActivity activity) {
        // The fragment in fragmentContainer is the screen the rider sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Hands the message to the service the manifest declares for GCM's RECEIVE intent, as GCM does. */
    private static void deliverPush(String data) {
        // The target service is resolved through the package manager, so the test uses whatever
        // the manifest declares for GCM's RECEIVE action; the assertion fails if none matches.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveService(push, 0);
        assertNotNull("a service takes GCM messages", info);
        push.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        // The sender id, payload and message id go in the extras a GCM delivery carries.
        push.putExtra("from", app().getString(R.string.gcm_defaultSenderId));
        push.putExtra("data", data);
        push.putExtra("google.message_id", "0:1");
        try {
            // The class name comes from the resolved ServiceInfo. A ClassNotFoundException is
            // turned into a test failure.
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, push).create().startCommand(0, 1).get();
            // the message is handled on the service's worker thread, which stops the service when done
            assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Lets anything the service posted to the main thread, such as a dialog, run before the
        // caller checks.
        idle(300);
    }

    private static SweetAlertDialog findDialog(String title) {
        // Returns the first SweetAlertDialog that is still showing and whose title matches
        // exactly, or null if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof SweetAlertDialog && title.equals(((SweetAlertDialog) d).getTitleText())) {
                return (SweetAlertDialog) d;
            }
        }
        return null;
    }

    private static SweetAlertDialog waitForDialog(String title) {
        // Fails with the title in the message if no such dialog shows within 15 s.
        assertTrue("dialog " + title, idleUntil(() -> findDialog(title) != null, 15000));
        return findDialog(title);
    }

    private static void tap(Dialog dialog, String buttonText) {
        // The button is found by its visible text in the dialog's window; a missing one fails the
        // test with that text.
        Button button = findButton(dialog.getWindow().getDecorView(), buttonText);
        assertNotNull(buttonText, button);
        button.performClick();
        idle(300);
    }

    private static Button findButton(View view, String text) {
        // Depth-first search that returns the first visible Button whose text has the same
        // characters; views that are not shown are skipped.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void assertInstallOffer(MainActivity activity) {
        assertTrue("maps list", idleUntil(() -> current(activity) instanceof ProfileMapsFragment, 15000));
        SweetAlertDialog offer = waitForDialog("Install map");
        // The dialog's context wraps the activity, which shows the offer sits on that activity's
        // window and not on another screen's.
        assertEquals("shown on the activity's window", activity, ((ContextWrapper) offer.getContext()).getBaseContext());
        assertEquals("Do you want to install the map Eco on your motorcycle now?", offer.getContentText());
    }
}
