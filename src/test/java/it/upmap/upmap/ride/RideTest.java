/*
 * Robolectric tests of the live dashboard and its external display, of recording a ride or a
 * video, of the session review and of the sessions list, all run against a dongle installed before
 * the app opens. Static helpers (riderDongle, openConnected, countdown, runAddressService,
 * storedTrack) set up state or drive a screen, and the other ride tests use some of them too.
 * Instance helpers work on the fields main, dash and dashController, which openDashboard fills.
 * The usual order is riderDongle, then openDashboard or openConnected, then screen actions with
 * timed idle pauses so the dongle's replies can arrive; a view's private state is read by
 * reflection where it has no getter.
 */
package it.upmap.upmap.ride;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.location.FetchAddressIntentService;
import it.upmap.upmap.model.ProfileSetting;
import it.upmap.upmap.model.ProfileSettingItem;
import it.upmap.upmap.model.ProfileSettingItemValue;
import it.upmap.upmap.model.Track;
import it.upmap.upmap.model.TrackPoint;
import it.upmap.upmap.ui.DashboardV1Activity;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.SessionDetailActivity;
import it.upmap.upmap.ui.fragments.DashboardCountDownFragment;
import it.upmap.upmap.ui.fragments.SessionDetailFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileSessionsFragment;
import stubs.device.LcdDisplay;
import stubs.device.T800Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J31, J32, J33, J34, J35: the live dashboard and its external display, recording a ride or a video, reviewing/saving it, the sessions list. */
public class RideTest extends AppTestBase {

    /**
     * Serial of the installed dongle; DiagnosisTest.openApp stores a motorcycle with this same
     * serial.
     */
    static final String SERIAL = "UPM000105";
    static final String VIN = "ZAL0001AB12345678";

    /**
     * Set by openDashboard; openDashboardAgain sets main and dash but leaves dashController as it
     * was, so only openDashboard tests can drive the dashboard's lifecycle.
     */
    MainActivity main;
    DashboardV1Activity dash;
    org.robolectric.android.controller.ActivityController<DashboardV1Activity> dashController;

    /** The rider's dongle on the running motorcycle: 3000 rpm, 50 km/h, 25 %, 86 °C, 3rd gear, 12.6 V. */
    static T800Device riderDongle() {
        // Installed before the app opens, so the connection made at startup finds this dongle with
        // these values.
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setMotorcycleVin(VIN);
        dongle.setFirmwareVersion(1, 2, 3, 4);
        dongle.setBatteryMillivolts(12600);
        dongle.setEngine(3000, 50, 25, 86, 3);
        return dongle;
    }

    /** Opens the app signed in and waits until the dongle is connected and its data flows. */
    static MainActivity openConnected() {
        MainActivity main = DiagnosisTest.openApp();
        // Up to 5 s for BluetoothManager to hold a connected device, then 1.5 s more for the first
        // replies.
        assertTrue(idleUntil(() -> BluetoothManager.getInstance().getCurrentDevice() != null
                && BluetoothManager.getInstance().getCurrentDevice().isConnected, 5000));
        idle(1500);
        return main;
    }

    /** Home -> Dashboard once the dongle is connected; the live data is flowing. */
    DashboardV1Activity openDashboard() {
        main = openConnected();
        main.findViewById(R.id.btn_home_dashboard_v1).performClick();
        // The Home button only queues an intent; the dashboard is built from that intent so it
        // gets the same extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardV1Activity.class.getName(), started.getComponent().getClassName());
        dashController = Robolectric.buildActivity(DashboardV1Activity.class, started).setup();
        dash = dashController.get();
        // Three seconds of live replies before the gauges are read.
        idle(3000);
        return dash;
    }

    static float gauge(View v) {
        // The gauge's value lives in its private mValue field, read by reflection.
        return (Float) ReflectionHelpers.getField(v, "mValue");
    }

    /**
     * Reads from dash, so openDashboard or openDashboardAgain must have run.
     */
    float gauge(int id) {
        return gauge(dash.findViewById(id));
    }

    int textColor(int id) {
        return ((it.upmap.upmap.ui.components.dashboardItem.DashboardItemView) dash.findViewById(id)).getTextColor();
    }

    /**
     * Walks every group and every value and sets each value with the given name, then stores the
     * whole settings object again.
     */
    static void setSetting(String item, String value) {
        ProfileSetting settings = Service.getInstance().getProfileSettingFromStorage();
        for (ProfileSettingItem i : settings.items) {
            for (ProfileSettingItemValue v : i.items) {
                if (v.name.equals(item)) v.value = value;
            }
        }
        Service.getInstance().setProfileSettingsInStorage(settings);
    }

    /**
     * The fragment in the dashboard's container: the countdown screen while it is open, null after
     * recording starts.
     */
    Fragment dashFragment() {
        return dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_v1_container);
    }

    /** Side menu -> REC: the countdown screen, then the ride is recorded. */
    void recordFromMenu(String address) {
        // The REC button of the side menu opens the countdown screen in the container.
        dash.findViewById(R.id.fragment_dashboard_action_button_rec).performClick();
        idle(500);
        // The assertion after it requires the countdown to leave the container empty once
        // recording begins.
        countdown(dashFragment().getView(), address);
        assertNull(dashFragment());
    }

    /** On the countdown screen: the start address typed with Edit; Go, 5 s, Start. */
    static void countdown(View count, String address) {
        count.findViewById(R.id.fragment_dashboard_countdown_action_edit).performClick();
        idle(200);
        // The Edit button opens an input dialog; the typed text becomes the start address.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alert_dialog_input_input)).setText(address);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        startCountdown(count);
    }

    /**
     * Go shows the time choices, time_1 picks 5 s (the progress text must read "5"), Start runs
     * it; 5.5 s covers the 5 s countdown.
     */
    static void startCountdown(View count) {
        count.findViewById(R.id.fragment_dashboard_countdown_action_go).performClick();
        count.findViewById(R.id.fragment_dashboard_countdown_time_1).performClick();
        assertEquals("5", ((TextView) count.findViewById(R.id.fragment_dashboard_countdown_progress_textview)).getText().toString());
        count.findViewById(R.id.fragment_dashboard_countdown_action_start).performClick();
        idle(5500);
    }

    @Test
    public void dashboardShowsTheLiveValuesOfTheMotorcycle() {
        T800Device dongle = riderDongle();
        openDashboard();
        // More than 5 requests with code 270 in 3 s show the live data is being polled.
        assertTrue(dongle.getRequestCount(270) > 5);
        assertEquals(3000f, gauge(R.id.activity_dashboard_v1_rpm_value_view), 0);
        // The rpm gauge shows thousands (3 for 3000); the separate value view holds the raw rpm.
        assertEquals(3f, gauge(R.id.activity_dashboard_v1_rpm_view), 0);
        assertEquals(25f, gauge(R.id.activity_dashboard_v1_tps_view), 0);
        assertEquals(3f, gauge(R.id.activity_dashboard_v1_gear_view), 0);
        assertEquals(50f, gauge(R.id.activity_dashboard_v1_speed_view), 0);
        assertEquals(86f, gauge(R.id.activity_dashboard_v1_temp_view), 0);
        // 12600 mV is shown as 12.6 V; the 0.001 tolerance absorbs float rounding.
        assertEquals(12.6f, gauge(R.id.activity_dashboard_v1_batt_view), 0.001);
        // 86 °C is below the model's 105 °C alert, so the text stays white.
        assertEquals(Color.WHITE, textColor(R.id.activity_dashboard_v1_temp_view));

        // the model's alert values: rpm band 9000 / 11000, temperature alert at 105 °C
        View rpm = dash.findViewById(R.id.activity_dashboard_v1_rpm_view);
        // The model's rpm band of 9000 and 11000 is stored in thousands: 9 and 11.
        assertEquals(9f, (Float) ReflectionHelpers.getField(rpm, "mStartLimitValue"), 0);
        assertEquals(11f, (Float) ReflectionHelpers.getField(rpm, "mMaxValue"), 0);
        // 110 °C passes the 105 °C alert, so the temperature turns red; gear 0 is neutral.
        dongle.setEngine(9500, 120, 80, 110, 0);
        idle(500);
        assertEquals(9500f, gauge(R.id.activity_dashboard_v1_rpm_value_view), 0);
        assertEquals(0f, gauge(R.id.activity_dashboard_v1_gear_view), 0);    // neutral
        assertEquals(120f, gauge(R.id.activity_dashboard_v1_speed_view), 0);
        assertEquals(Color.RED, textColor(R.id.activity_dashboard_v1_temp_view));

        // the battery is read again every 10 s; a low one turns red
        dongle.setBatteryMillivolts(10100);
        // 11 s covers one 10 s battery read; 10100 mV shows as 10.1 and turns red.
        idle(11000);
        assertEquals(10.1f, gauge(R.id.activity_dashboard_v1_batt_view), 0.001);
        assertEquals(Color.RED, textColor(R.id.activity_dashboard_v1_batt_view));

        // a colour button of the side menu colours the gauges and is remembered
        dash.findViewById(R.id.fragment_dashboard_action_blue_button).performClick();
        assertEquals(Color.BLUE, ((it.upmap.upmap.ui.components.dashboardItem.DashboardItemView)
                dash.findViewById(R.id.activity_dashboard_v1_speed_view)).getDashboardStructureBorderColor());
        assertEquals(Color.BLUE, Service.getInstance().getDashboardColor());

        // leaving the dashboard closes the live data (3 -> 1)
        dash.onBackPressed();
        assertTrue(dash.isFinishing());
        // The controller then runs the rest of the lifecycle, down to destroy.
        dashController.pause().stop().destroy();
        idle(500);
        // The count of code-270 requests sampled after destroy must not grow during the next 2 s.
        int live = dongle.getRequestCount(270);
        idle(2000);
        assertEquals(live, dongle.getRequestCount(270));
    }

    @Test
    public void dashboardRulesInvalidReadingsUnitsGpsAndLeanAngle() {
        // imperial units in the profile settings: mph and °F
        T800Device dongle = riderDongle();
        // The rotation sensor is added before the app opens, so the dashboard finds it when it
        // registers.
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ROTATION_VECTOR));
        main = DiagnosisTest.openApp();
        // Imperial units are stored first, then the app is closed and reopened, so the new
        // dashboard reads them as it starts.
        setSetting("profile_setting_unit_item_anglo", "1");
        main.finish();
        openDashboardAgain();
        // 50 km/h × 0.6214 ≈ 31.07, shown as 31.
        assertEquals(31f, gauge(R.id.activity_dashboard_v1_speed_view), 0);          // 50 km/h -> 31 mph
        // 86 × 9 / 5 + 32 = 186.8; the expected 186 shows the value is cut, not rounded.
        assertEquals(186f, gauge(R.id.activity_dashboard_v1_temp_view), 0);          // 86 °C -> 186 °F

        // invalid readings: rpm and throttle show 0; an invalid speed switches to the GPS speed
        dongle.setEngine(0xFFFF, 0xFFFF, 0xFFFF, 50, 2);
        idle(500);
        assertEquals(0f, gauge(R.id.activity_dashboard_v1_rpm_view), 0);
        assertEquals(0f, gauge(R.id.activity_dashboard_v1_tps_view), 0);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        fix.setSpeed(20f);                                                          // 72 km/h
        fix.setTime(System.currentTimeMillis());
        // Robolectric hands this fix to the registered location listeners.
        shadowOf(lm).simulateLocation(fix);
        idle(500);
        // The fix's 20 m/s is 72 km/h ≈ 44.74 mph, shown as 44, again cut.
        assertEquals(44f, gauge(R.id.activity_dashboard_v1_speed_view), 0);          // 72 km/h -> 44 mph
        assertEquals(Color.YELLOW, textColor(R.id.activity_dashboard_v1_speed_view));
        // The GPS speed is drawn with one bitmap; the device speed draws none (see below).
        assertEquals(1, picturesDrawn(dash.findViewById(R.id.activity_dashboard_v1_speed_view)));   // the GPS icon

        // tapping the speed returns to the device's speed
        dongle.setEngine(3000, 50, 25, 86, 3);
        idle(300);
        dash.findViewById(R.id.activity_dashboard_v1_speed_view).performClick();
        idle(500);
        assertEquals(31f, gauge(R.id.activity_dashboard_v1_speed_view), 0);
        assertEquals(Color.WHITE, textColor(R.id.activity_dashboard_v1_speed_view));
        assertEquals(0, picturesDrawn(dash.findViewById(R.id.activity_dashboard_v1_speed_view)));

        // "GPS only" in the settings: the device speed is not used
        setSetting("profile_setting_velocity_item_gps_moto", "0");
        idle(500);
        assertEquals(Color.YELLOW, textColor(R.id.activity_dashboard_v1_speed_view));

        // lean angle from the rotation sensor: the phone upright, leaning 30° to one side
        android.hardware.Sensor rotation = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
        // upright (90° about X), leaning 30° to one side, then 30° to the other
        float[][] leans = {{0.6830f, 0.1830f, -0.1830f, 0.6830f}, {0.6830f, -0.1830f, 0.1830f, 0.6830f}};
        String[] sides = {"Sx", "Rx"};
        for (int k = 0; k < 2; k++) {
            shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(rotation).setValues(leans[k]).setTimestamp(k + 1).build());
            // Each lean gives 30°, while the title names the side: "Sx" for the first, "Rx" for
            // the second.
            assertEquals(30f, gauge(R.id.activity_dashboard_v1_angle_view), 0.5);
            assertEquals(sides[k], ((it.upmap.upmap.ui.components.dashboardItem.DashboardGenericItemView)
                    dash.findViewById(R.id.activity_dashboard_v1_angle_view)).getTitle());
        }
    }

    /** How many pictures the view draws (text and shapes aside). */
    static int picturesDrawn(View v) {
        // One-element array so the anonymous Canvas can count.
        int[] n = {0};
        // Only the two drawBitmap overloads are counted; every other draw call reaches the real
        // 400 × 400 canvas.
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(android.graphics.Bitmap b, android.graphics.Rect src, android.graphics.Rect dst, android.graphics.Paint p) {
                n[0]++;
            }

            @Override
            public void drawBitmap(android.graphics.Bitmap b, float left, float top, android.graphics.Paint p) {
                n[0]++;
            }
        });
        return n[0];
    }

    /**
     * Like openDashboard but without keeping the controller, for tests that reopen the app after
     * changing settings.
     */
    private void openDashboardAgain() {
        main = openConnected();
        main.findViewById(R.id.btn_home_dashboard_v1).performClick();
        dash = Robolectric.buildActivity(DashboardV1Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(3000);
    }

    @Test
    public void riderRecordsARideReviewsAndSavesIt() {
        T800Device dongle = riderDongle();
        openDashboard();
        // Records from the side menu with this start address; the right-hand button then reads
        // "Stop".
        recordFromMenu("Via Roma 1, Milano");
        Button action = dash.findViewById(R.id.activity_dashboard_v1_btnRight);
        assertEquals("Stop", action.getText().toString());
        dongle.setEngine(7000, 140, 60, 95, 5);
        // 3.2 s of recording shows "00:00:03" on the counter.
        idle(3200);
        assertEquals("00:00:03", ((TextView) dash.findViewById(R.id.activity_dashboard_v1_rec_countTextView)).getText().toString());
        action.performClick();
        idle(200);

        // the stored ride and one point per live reply
        List<Track> tracks = Track.listAll(Track.class);
        assertEquals(1, tracks.size());
        Track track = tracks.get(0);
        assertEquals("Via Roma 1, Milano", track.getStartAddress());
        // User id 74, the same id storedTrack gives its tracks.
        assertEquals(Integer.valueOf(74), track.getUserId());
        assertEquals("Alpha Moto", track.getBrandName());
        assertEquals("Alpha 800", track.getModelName());
        assertEquals("KM/H", track.getSpeedUnit());
        assertEquals(140L, (long) track.getMaxSpeed());
        // About 3.2 s recorded, so the duration is checked to lie between 3000 and 4000 ms.
        assertTrue(track.getDuration() >= 3000 && track.getDuration() < 4000);
        List<TrackPoint> points = TrackPoint.find(TrackPoint.class, "track_id = ?", track.getId().toString());
        // Points are saved for each live reply, so over 3 s there are more than 20.
        assertTrue(points.size() > 20);
        // The last point holds the engine values set just before Stop.
        TrackPoint last = points.get(points.size() - 1);
        assertEquals(7000L, (long) last.getRpm());
        assertEquals(60, (int) last.getTps());
        assertEquals(5, (int) last.getGear());
        assertEquals(140L, (long) last.getSpeed());
        assertEquals(95L, (long) last.getTemp());

        // Stop opens the review in save mode
        Intent review = shadowOf(dash).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("save_type", false));
        assertEquals((long) track.getId(), review.getLongExtra("track_id", 0));
        SessionDetailActivity detail = Robolectric.buildActivity(SessionDetailActivity.class, review).setup().get();
        idle(500);
        assertEquals("Via Roma 1, Milano", text(detail, R.id.fragment_session_detail_start_address_textview));
        assertEquals("140", text(detail, R.id.fragment_session_detail_speed_textview));
        assertEquals("00 h  00 m  03 s", text(detail, R.id.fragment_session_detail_total_time_textview));
        // Save without a finish address is refused
        detail.findViewById(R.id.fragment_session_detail_action_button_save).performClick();
        // Without a finish address Save leaves the activity open.
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.fragment_session_detail_button_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alert_dialog_input_input)).setText("Piazza Duomo, Milano");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        detail.findViewById(R.id.fragment_session_detail_action_button_save).performClick();
        assertTrue(detail.isFinishing());
        // The typed finish address is saved on the stored track.
        assertEquals("Piazza Duomo, Milano", Track.findById(Track.class, track.getId()).getEndAddress());

        // a second, slower ride has its own maximum speed; past an hour, counter and duration show the minutes within the hour
        dongle.setEngine(4000, 60, 30, 90, 3);
        recordFromMenu("Piazza Duomo, Milano");
        TrackManager rides = TrackManager.sharedInstance();
        // Moves the start back by 3725000 ms = 3725 s = 1 h 2 min 5 s; after 1 s more the counter
        // reads about "01:02:06", so only the prefix "01:02:0" is checked.
        ReflectionHelpers.setField(rides, "mStartTime", android.os.SystemClock.uptimeMillis() - 3725000L);
        idle(1000);
        assertTrue(((TextView) dash.findViewById(R.id.activity_dashboard_v1_rec_countTextView)).getText().toString().startsWith("01:02:0"));
        action.performClick();
        // Ordered by id, highest first, which gives the ride just stopped.
        Track second = Track.listAll(Track.class, "ID DESC").get(0);
        // 60, not the first ride's 140: the maximum speed is kept per track.
        assertEquals(60L, (long) second.getMaxSpeed());
        assertTrue(rides.getTrackDuration(second).startsWith("01 h  02 m  0"));
    }

    @Test
    public void gpsStartedAgainKeepsOneListenerThatStopRemoves() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager gps = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Started twice; the location manager must still hold a single listener.
        it.upmap.upmap.location.LocationManager.startTrackingPosition(app);
        it.upmap.upmap.location.LocationManager.startTrackingPosition(app);
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        // A single stop removes that listener.
        it.upmap.upmap.location.LocationManager.stopTrackingPosition();
        assertEquals(0, shadowOf(gps).getLocationUpdateListeners().size());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startAddressLookupFailsIsTypedAndBackWithoutSavingDropsTheRide() {
        riderDongle();
        openDashboard();
        // the rider taps the speed: GPS speed; the phone has a fix
        dash.findViewById(R.id.activity_dashboard_v1_speed_view).performClick();
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setSpeed(20f);                                                          // 72 km/h
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(300);

        // a failed look-up that answers once the rider has closed the countdown has no screen to show on
        dash.findViewById(R.id.fragment_dashboard_action_button_rec).performClick();
        idle(300);
        // The countdown is closed before its address look-up is answered.
        dashFragment().getView().findViewById(R.id.fragment_dashboard_countdown_close_button).performClick();
        idle(300);
        // Its failed answer arrives after the screen is gone; the test passes as long as nothing
        // throws.
        runAddressService();

        dash.findViewById(R.id.fragment_dashboard_action_button_rec).performClick();
        idle(300);
        // the phone's geocoder knows no address here: a toast, and Go stays off until one is typed
        runAddressService();
        View count = dashFragment().getView();
        assertEquals("No address found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(count.findViewById(R.id.fragment_dashboard_countdown_action_go).isEnabled());
        count.findViewById(R.id.fragment_dashboard_countdown_action_edit).performClick();
        idle(200);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alert_dialog_input_input)).setText("Piazza del Duomo");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // A typed address enables Go even though the look-up failed.
        assertTrue(count.findViewById(R.id.fragment_dashboard_countdown_action_go).isEnabled());
        startCountdown(count);
        assertNull(dashFragment());
        idle(1000);
        dash.findViewById(R.id.activity_dashboard_v1_btnRight).performClick();
        Track track = Track.listAll(Track.class).get(0);
        assertEquals("Piazza del Duomo", track.getStartAddress());
        // The fix was 20 m/s = 72 km/h, so the points' maximum speed lies above 0 and at most 72.
        assertTrue(track.getMaxSpeed() > 0 && track.getMaxSpeed() <= 72);             // the points keep the GPS speed

        // the review looks up the finish address too; Back without saving deletes the ride
        Intent review = shadowOf(dash).getNextStartedActivity();
        SessionDetailActivity detail = Robolectric.buildActivity(SessionDetailActivity.class, review).setup().get();
        // The finish look-up fails too, leaving the finish address empty.
        runAddressService();
        assertEquals("", text(detail, R.id.fragment_session_detail_finish_address_textview));
        // the same failure answering a review that is gone has no screen to show on
        Robolectric.buildActivity(SessionDetailActivity.class, review).setup().pause().stop().destroy();
        runAddressService();
        // Back with nothing saved removes the track and all of its points.
        detail.onBackPressed();
        assertEquals(0, Track.count(Track.class));
        assertEquals(0, TrackPoint.count(TrackPoint.class));
    }

    /** Runs the address look-up the screen started, as Android runs an IntentService. */
    static void runAddressService() {
        // The next service the application started must be the address look-up.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        FetchAddressIntentService service = Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection, on the test thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        idle(200);
    }

    /**
     * Saves a complete track with one point of 5000 rpm, so every stored track owns exactly one
     * TrackPoint.
     */
    static Track storedTrack(long timestamp, String start, String end) {
        Track t = new Track();
        t.setTimestamp(timestamp);
        t.setUserId(74);
        t.setBrandName("Alpha Moto");
        t.setModelName("Alpha 800");
        t.setStartAddress(start);
        t.setEndAddress(end);
        t.setDuration(65000);
        t.setMaxSpeed(120L);
        t.setSpeedUnit("KM/H");
        t.save();
        TrackPoint p = new TrackPoint();
        p.setTrackId(t.getId());
        p.setRpm(5000);
        p.save();
        return t;
    }

    @Test
    public void sessionsAreListedNewestFirstLimitedToFiveAndDeleted() {
        riderDongle();
        // Timestamps rise with i, so "Start 5" is the newest.
        for (int i = 1; i <= 5; i++) {
            storedTrack(1700000000L + i, "Start " + i, "End " + i);
        }
        openDashboard();
        // five stored: REC is refused
        dash.findViewById(R.id.fragment_dashboard_action_button_rec).performClick();
        idle(300);
        // With five tracks stored, REC opens no countdown.
        assertNull(dashFragment());
        // The refusal is a Snackbar, whose text view has the design library's id.
        TextView refusal = dash.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Recording is not possible: no more sessions can be kept. Delete a session to record.", refusal.getText().toString());
        // Still exactly five tracks: nothing new was recorded.
        assertEquals(0, Track.listAll(Track.class).size() - 5);
        // Finishing the dashboard leaves main, the activity from openDashboard, as the screen in
        // use.
        dash.finish();

        // Profile -> Sessions
        main.findViewById(R.id.btn_home_profile_v1).performClick();
        idle(1000);
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView()
                .findViewById(R.id.linearLayout_profileListSession).performClick();
        idle(500);
        Fragment sessions = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(sessions instanceof ProfileSessionsFragment);
        View root = sessions.getView();
        // The header shows the stored count over the limit of five.
        assertEquals("5 / 5", ((TextView) root.findViewById(R.id.textView_profileHeaderNumberSessions)).getText().toString());
        RecyclerView list = root.findViewById(R.id.recycler_view_profile_list);
        list.measure(0, 0);
        // A tall enough layout creates all five rows, so getChildAt(4) exists.
        list.layout(0, 0, 1000, 4000);
        assertTrue(rowText(list.getChildAt(0)).contains("Start 5"));
        assertTrue(rowText(list.getChildAt(4)).contains("Start 1"));

        // a row opens the session in share mode
        list.getChildAt(0).performClick();
        idle(500);
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.fragment_profile_sessions_detail_container);
        assertTrue(detail instanceof SessionDetailFragment);
        assertEquals("End 5", ((TextView) detail.getView().findViewById(R.id.fragment_session_detail_finish_address_textview)).getText().toString());
        main.onBackPressed();
        idle(300);

        // edit mode: remove the newest
        root.findViewById(R.id.imageView_profileHeaderModifyImageView).performClick();
        idle(200);
        list.layout(0, 0, 1000, 4000);
        // The newest id is read before removing the first row, to check that row's track and
        // points are gone.
        long newest = Track.listAll(Track.class, "ID DESC").get(0).getId();
        clickRemove(list.getChildAt(0));
        idle(200);
        assertEquals("4 / 5", ((TextView) root.findViewById(R.id.textView_profileHeaderNumberSessions)).getText().toString());
        assertNull(Track.findById(Track.class, newest));
        assertEquals(0, TrackPoint.find(TrackPoint.class, "track_id = ?", String.valueOf(newest)).size());
        // Four points remain, one for each remaining stored track.
        assertEquals(4, TrackPoint.count(TrackPoint.class));
    }

    @Test
    public void riderRecordsAVideoWithTheTelemetryOverlay() throws Exception {
        riderDongle();
        openDashboard();
        // A back-facing camera is registered with Robolectric before the camera screen opens.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        dash.findViewById(R.id.fragment_dashboard_action_button_camera).performClick();
        Intent camera = shadowOf(dash).getNextStartedActivity();
        assertEquals(it.upmap.upmap.ui.CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera screen is started in a new task.
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the camera stores "DEVICE" as the selected mode.
        assertEquals("DEVICE", it.upmap.upmap.core.App.getSharedPreferences().getString("selected_mode", null));

        it.upmap.upmap.ui.CameraActivity cam = Robolectric.buildActivity(it.upmap.upmap.ui.CameraActivity.class, camera).setup().get();
        idle(1000);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, cam.getRequestedOrientation());
        assertTrue(cam.getWindow().getDecorView().getKeepScreenOn());
        Fragment recording = cam.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(recording instanceof it.upmap.upmap.camera.RecordingFragmentCamera);

        // REC: the ride's countdown, then the capture and the session tracking
        cam.findViewById(R.id.btnStartCapture).performClick();
        idle(500);
        // The countdown screen opens in the camera activity's own container, with the same steps
        // as on the dashboard.
        countdown(cam.getSupportFragmentManager().findFragmentById(R.id.activity_camera_container).getView(), "Via Roma 1, Milano");
        // The recorder is read from the fragment's private field; the bytes written to its output
        // path are what gets saved.
        android.media.MediaRecorder recorder = ReflectionHelpers.getField(recording, "mMediaRecorder");
        java.io.File captured = new java.io.File(shadowOf(recorder).getOutputPath());
        java.nio.file.Files.write(captured.toPath(), new byte[8192]);           // what the camera recorded
        // the saved copy's duration and frame size as the media framework reads them (named by the second it is saved in)
        String dir = new it.upmap.upmap.core.Storage().getDirVideo();
        // The saved copy is named after the second it is saved in, which is not known ahead, so
        // metadata is added for every name from one second before now to 29 s after.
        for (int s = -1; s < 30; s++) {
            String path = dir + new java.text.SimpleDateFormat("'UpMap_'yyyyMMdd_HHmmss'.mp4'", Locale.ROOT)
                    .format(new java.util.Date(System.currentTimeMillis() + s * 1000L));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        }
        idle(3000);
        // The overlay's rpm gauge shows thousands: 3 for 3000.
        assertEquals(3f, gauge(cam.findViewById(R.id.fragment_camera_capture_rpm_view)), 0);      // the overlay shows thousands
        // While recording, Back does not close the screen.
        cam.onBackPressed();                                                    // Back waits for the recording
        assertFalse(cam.isFinishing());
        cam.findViewById(R.id.btnStartCapture).performClick();                  // stop

        // the video lands in the video folder, registered with the media store; the source is gone
        cn.pedant.SweetAlert.SweetAlertDialog saving = (cn.pedant.SweetAlert.SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Up to 10 s for the saving dialog's title to become the success text.
        assertTrue(idleUntil(() -> cam.getString(R.string.camera_alert_success).equals(saving.getTitleText()), 10000));
        java.io.File[] saved = new java.io.File(dir).listFiles();
        // Exactly one file in the video folder, named by the pattern and with all 8192 bytes.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("UpMap_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(8192, saved[0].length());
        // The recorder's own file is gone once the copy is saved.
        assertFalse(captured.exists());
        android.database.Cursor media = cam.getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "album", "duration", "_size"}, null, null, null);
        assertTrue(media.moveToFirst());
        // The media store row holds title, album, duration and size joined with '|'.
        assertEquals(saved[0].getName() + "|UpMap Videos|3000|8192",
                media.getString(0) + "|" + media.getString(1) + "|" + media.getString(2) + "|" + media.getString(3));
        media.close();

        // the dialog's button opens the session in save mode
        ((Button) ReflectionHelpers.getField(saving, "mConfirmButton")).performClick();
        Intent review = shadowOf(cam).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("save_type", false));
        Track track = Track.listAll(Track.class).get(0);
        assertEquals((long) track.getId(), review.getLongExtra("track_id", 0));
        assertEquals("Via Roma 1, Milano", track.getStartAddress());
        assertTrue(TrackPoint.count(TrackPoint.class) > 20);
        // The review opens with the recorded track and the camera screen finishes.
        assertTrue(cam.isFinishing());

        // a clip whose metadata gives no duration nor frame size is saved all the same
        org.robolectric.shadows.ShadowMediaMetadataRetriever.reset();
        java.io.File clip = new java.io.File(captured.getParent(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[4096]);
        boolean[] clipSaved = new boolean[1];
        // saveVideoIntoGallery reports through the callback; success is enough here, and the
        // source file is removed.
        it.upmap.upmap.core.Utility.saveVideoIntoGallery(cam, clip.getPath(), new it.upmap.upmap.ui.CameraActivity.FileSavingCallback() {
            @Override public void onSavingSuccess() { clipSaved[0] = true; }
            @Override public void onSavingFailure() { }
        });
        assertTrue(idleUntil(() -> clipSaved[0], 10000));
        assertFalse(clip.exists());
    }

    /** A camera service that cannot list its cameras. */
    @org.robolectric.annotation.Implements(android.hardware.camera2.CameraManager.class)
    public static class CameraServiceFailing extends org.robolectric.shadows.ShadowCameraManager {
        /**
         * Every call to list the cameras throws CAMERA_ERROR, so any code that lists cameras
         * through camera2 sees the service fail.
         */
        @org.robolectric.annotation.Implementation
        @Override
        protected String[] getCameraIdList() throws android.hardware.camera2.CameraAccessException {
            throw new android.hardware.camera2.CameraAccessException(android.hardware.camera2.CameraAccessException.CAMERA_ERROR);
        }
    }

    /**
     * With the failing camera service the camera screen must still show the recording fragment and
     * the live overlay.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = CameraServiceFailing.class)
    public void cameraScreenUsesTheOlderCameraWhenTheCameraServiceFails() {
        riderDongle();
        openDashboard();
        // A camera with default info is registered for the older camera API.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        dash.findViewById(R.id.fragment_dashboard_action_button_camera).performClick();
        it.upmap.upmap.ui.CameraActivity cam = Robolectric.buildActivity(it.upmap.upmap.ui.CameraActivity.class,
                shadowOf(dash).getNextStartedActivity()).setup().get();
        idle(1000);
        assertTrue(cam.getSupportFragmentManager().findFragmentById(R.id.container) instanceof it.upmap.upmap.camera.RecordingFragmentCamera);
        assertEquals(3f, gauge(cam.findViewById(R.id.fragment_camera_capture_rpm_view)), 0);
    }

    @Test
    public void dashboardConnectsTheExternalDisplayAndSendsItTheLiveValues() {
        riderDongle();
        // The display's GATT objects are returned so the frames written to them can be read.
        android.bluetooth.BluetoothGatt[] lcd = LcdDisplay.install();
        openDashboard();
        // The dashboard's private display object, read by reflection.
        it.upmap.upmap.bluetooth.BLELcd display = ReflectionHelpers.getField(dash, "mCurrentLcd");
        assertEquals(it.upmap.upmap.bluetooth.BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTED, display.mLcdConnStatus);
        // one frame per live reply: rpm 3000, throttle 25 %, 3rd gear, 50 km/h, 86 °C, the model's alerts 9000 rpm / 105 °C
        java.nio.ByteBuffer frame = java.nio.ByteBuffer.wrap(shadowOf(lcd[0]).getLatestWrittenBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("3000 25 3 50 86 9000 105", frame.getShort() + " " + frame.get() + " " + frame.get() + " " + frame.getShort()
                + " " + frame.getShort() + " " + frame.getShort() + " " + frame.getShort());

        // leaving the dashboard disconnects the display
        dash.onBackPressed();
        // The full lifecycle down to destroy is what disconnects the display and closes its GATT.
        dashController.pause().stop().destroy();
        assertEquals(it.upmap.upmap.bluetooth.BLELcd.LCDCONNSTATUS.LCDCSTS_DISCONNECTED, display.mLcdConnStatus);
        assertTrue(shadowOf(lcd[0]).isClosed());
    }

    /**
     * All text of a row, each TextView's text followed by '|', for contains checks.
     */
    static String rowText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /**
     * Depth-first in child order; a Button is a TextView, so its label is collected as well.
     */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * The remove button has to be visible, which edit mode provides, before it is clicked.
     */
    static void clickRemove(View row) {
        View remove = row.findViewById(R.id.fragment_profile_session_list_row_content_header_remove_button);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
    }
}
