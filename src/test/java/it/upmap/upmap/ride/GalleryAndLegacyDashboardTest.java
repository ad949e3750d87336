/*
 * Robolectric tests of the profile's video gallery and of the older dashboard screen. The gallery
 * test writes video files with chosen modification times into the storage video folder, checks
 * their order and the view intent that a tapped row sends, then records one more and resumes the
 * screen to force a new scan. The dashboard tests reuse RideTest's dongle and connected-app
 * helpers, start DashboardActivity with the intent the Profile row produced, and read its text
 * views and icons. The text and icon helpers take the activity as an argument because two
 * activities are alive at once.
 */
package it.upmap.upmap.ride;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.ui.DashboardActivity;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileVideoGalleryFragment;
import it.upmap.upmap.wizard.WizardTestBase;
import stubs.device.T800Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J36 (browse the recorded videos and open one) and J37 (the older dashboard, started from the Profile's Dashboard row). */
public class GalleryAndLegacyDashboardTest extends WizardTestBase {

    @Test
    public void galleryListsTheRecordedVideosNewestFirstAndOpensOne() throws Exception {
        // Opens the signed-in app with no dongle connected; the gallery does not need one.
        activity = DiagnosisTest.openApp();
        click(R.id.btn_home_profile_v1);
        idle(1000);
        assertTrue(screen() instanceof ProfileFragment);
        // no video folder yet: the row is off
        assertFalse(view(R.id.linearLayout_profileListVideoGallery).isEnabled());
        // Leaves Profile so that the second click below opens it afresh and it sees the new
        // folder.
        activity.onBackPressed();
        idle(1000);

        File dir = new File(new Storage().getDirVideo());
        dir.mkdirs();
        File older = new File(dir, "UpMap_20240501_101500.mp4");
        File newer = new File(dir, "UpMap_20240502_093000.mp4");
        Files.write(older.toPath(), new byte[2048]);
        Files.write(newer.toPath(), new byte[4096]);
        // The later modification time goes on the newer file; the list is expected to put it
        // first.
        older.setLastModified(1714558500000L);
        newer.setLastModified(1714642200000L);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);   // not a video: not listed

        click(R.id.btn_home_profile_v1);
        idle(1000);
        assertTrue(view(R.id.linearLayout_profileListVideoGallery).isEnabled());
        click(R.id.linearLayout_profileListVideoGallery);
        waitFor(ProfileVideoGalleryFragment.class, 3000);
        RecyclerView list = (RecyclerView) view(R.id.recycler_view_profile_video_list);
        // Waits for exactly two items, so the text file must be left out of the scan.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
        // The RecyclerView gets no layout pass on its own here; measuring and laying it out
        // creates the row views that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // The titles carry no ".mp4" extension.
        assertEquals("UpMap_20240502_093000", ((TextView) list.getChildAt(0).findViewById(R.id.textView_videoTitle)).getText().toString());
        assertEquals("UpMap_20240501_101500", ((TextView) list.getChildAt(1).findViewById(R.id.textView_videoTitle)).getText().toString());

        // tapping a video opens it through the app's FileProvider
        tapRow(R.id.recycler_view_profile_video_list, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        Uri uri = view.getData();
        assertEquals("it.upmap.upmap.fileprovider", uri.getAuthority());
        // The FileProvider path keeps the folder names, so the file is matched by its folder and
        // name.
        assertTrue(uri.getPath().endsWith("/UpMap/Videos/" + older.getName()));

        // back from the player with a new video recorded meanwhile: the list is scanned again and
        // a tap opens the row's video of the new scan
        File newest = new File(dir, "UpMap_20240503_080000.mp4");
        Files.write(newest.toPath(), new byte[1024]);
        newest.setLastModified(1714723200000L);
        // The first scan's adapter is kept so a new scan can be told apart by a different adapter
        // object.
        RecyclerView.Adapter<?> firstScan = list.getAdapter();
        // Pausing and resuming the activity is what triggers the new scan; the loop below waits
        // until the adapter object changes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertTrue(idleUntil(() -> list.getAdapter() != firstScan, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        tapRow(R.id.recycler_view_profile_video_list, 0);
        Intent opened = null;
        // Drains every queued start and keeps the view intent of the last chooser, so earlier
        // queued starts do not matter.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) opened = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertTrue(opened.getData().getPath().endsWith("/UpMap/Videos/" + newest.getName()));
    }

    @Test
    public void legacyDashboardStartedFromTheProfileShowsTheLiveValues() {
        // The dongle reports 3000 rpm, 50 km/h, 3rd gear and 86 °C, the values checked below.
        T800Device dongle = RideTest.riderDongle();
        activity = RideTest.openConnected();

        // Home -> Profile -> Dashboard starts it
        click(R.id.btn_home_profile_v1);
        waitFor(ProfileFragment.class, 5000);
        click(R.id.linearLayout_profileListDashboard);
        // The Profile row starts the legacy screen with an intent; the activity is then built with
        // that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        DashboardActivity legacy = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        idle(3000);
        // Live values show as plain text: rpm in full, not in thousands as on the newer dashboard.
        assertEquals("3000", text(legacy, R.id.fragmentDashboard_txtRPM));
        assertEquals("50", text(legacy, R.id.fragmentDashboard_txtSpeed));
        assertEquals("3", text(legacy, R.id.fragmentDashboard_txtGear));
        assertEquals("86", text(legacy, R.id.fragmentDashboard_txtTemperature));
        assertEquals("KM/H", text(legacy, R.id.fragmentDashboard_speedUnitTextView));

        // invalid readings show the placeholder
        dongle.setEngine(0xFFFF, 80, 20, 70, 0xFF);
        idle(500);
        assertEquals(legacy.getString(R.string.default_value), text(legacy, R.id.fragmentDashboard_txtRPM));
        assertEquals(legacy.getString(R.string.default_value), text(legacy, R.id.fragmentDashboard_txtGear));
        assertEquals("80", text(legacy, R.id.fragmentDashboard_txtSpeed));

        // the back link closes it
        legacy.findViewById(R.id.textView_backToHome).performClick();
        assertTrue(legacy.isFinishing());
    }

    @Test
    public void legacyDashboardFallsBackOnAnEmptyLimitAndReadsTheBatteryAgainAfterTheCamera() {
        T800Device dongle = RideTest.riderDongle();
        activity = RideTest.openConnected();
        // the model's temperature alert is empty: the default limits (12000 / 15000 rpm) apply
        it.upmap.upmap.model.Model model = it.upmap.upmap.core.Service.getInstance().getModel(101);
        // Saving the emptied alert value makes the dashboard read it when it starts below.
        model.dashboardTempAlertValue = "";
        model.save();
        click(R.id.btn_home_profile_v1);
        waitFor(ProfileFragment.class, 5000);
        click(R.id.linearLayout_profileListDashboard);
        org.robolectric.android.controller.ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        DashboardActivity legacy = controller.get();
        idle(3000);
        // The default limits show in thousands: 12000 as "12", 15000 as "15".
        assertEquals("12", text(legacy, R.id.custom_fondo2));
        assertEquals("15", text(legacy, R.id.custom_fondo3));

        // back from the camera screen, the battery is read again every 10 s
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(legacy, "startCameraActivity");
        assertEquals(it.upmap.upmap.ui.CameraActivity.class.getName(), shadowOf(legacy).getNextStartedActivity().getComponent().getClassName());
        // Simulates coming back to this screen from the camera activity.
        controller.pause().stop().restart().resume();
        dongle.setBatteryMillivolts(10100);
        // 11 s covers one full 10 s battery poll after the return; 10100 mV is low enough for the
        // red icon.
        idle(11000);
        assertEquals(R.drawable.ico_tabbar_t800_battery_red, icon(legacy, R.id.imageView_batteryStatus));
    }

    static int icon(android.app.Activity a, int id) {
        // Robolectric's shadow tells which drawable resource the image was created from.
        return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
