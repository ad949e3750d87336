/*
 * Exercises installing a bought map on the ECU through a simulated dongle: the full install and
 * its server record, a refused checksum, an ECU that does not answer, screens destroyed during the
 * check or the upload, and a server that rejects the install record. startEcoInstall opens the
 * Maps list, taps the ECO row, presses Install in its detail and passes the first page;
 * waitForMapError waits up to 60 s for the map error dialog by its title. Tests read the dongle's
 * per-code request counts before and after an action, so the difference shows what the app sent.
 */
package it.upmap.upmap.wizard;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap02Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap03Fragment;
import stubs.device.T800Device;
import stubs.server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J20: install a bought map on the ECU through the dongle. */
public class MapInstallationTest extends WizardTestBase {

    private void startEcoInstall() {
        openProfileRow(R.id.linearLayout_profileListMaps, ProfileMapsFragment.class);
        // Index 2 skips the header and the PERF map 11, landing on the ECO map 12.
        clickRow(R.id.recycler_view_map_list, 2);      // header, 11 PERF, 12 ECO
        // The install button exists only once the detail view is in place, so the test waits for
        // it and clicks it through the activity.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.button_mapsDetailInstall) != null, 3000));
        activity.findViewById(R.id.button_mapsDetailInstall).performClick();
        waitFor(ConfigurationMap01Fragment.class, 3000);
        click(R.id.button_goForward);
    }

    private void waitForMapError() {
        assertTrue(idleUntil(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing()
                && activity.getString(R.string.dialog_error_map_title).equals(((SweetAlertDialog) latestDialog()).getTitleText()), 60000));
    }

    @Test
    public void riderInstallsBoughtMapAndMapsListShowsItInstalled() {
        T800Device dongle = riderWithDongle();
        startEcoInstall();

        waitFor(ConfigurationMap03Fragment.class, 60000);
        assertArrayEquals(server.binary("MAP", "M0001_ECO_1_0.bin"), dongle.getEcuMap());
        click(R.id.button_goForward);

        waitFor(ProfileMapsFragment.class, 10000);
        // The server must record exactly one install change for map 12 and the motorcycle's VIN;
        // locally map 12 is then installed and map 11 is not.
        assertEquals(Arrays.asList(new BackendServer.MappingChange("install", "74", 5, 12, "ZAL0001AB12345678")),
                server.mappingChanges());
        assertTrue(Service.getInstance().getAssociatedMapping("12").isInstalled);
        assertFalse(Service.getInstance().getAssociatedMapping("11").isInstalled);
    }

    @Test
    public void refusedChecksumInstallsNothing() {
        T800Device dongle = riderWithDongle();
        // Snapshot of the ECU map, compared after the attempt.
        byte[] before = dongle.getEcuMap();
        dongle.refuseNextChecksum();
        startEcoInstall();
        waitForMapError();
        assertNull(dongle.getUploadedMap());
        // Besides no install request, nothing is uploaded, the ECU map is unchanged and the server
        // records no change.
        assertEquals(0, dongle.getRequestCount(10));     // never told to install
        assertArrayEquals(before, dongle.getEcuMap());
        assertTrue(server.mappingChanges().isEmpty());
    }

    @Test
    public void ecuThatDoesNotAnswerEndsTheCheckOnce() {
        T800Device dongle = riderWithDongle();
        assertTrue(idleUntil(() -> dongle.getRequestCount(1) > 0, 20000));   // the connection's VIN read has closed the ECU link
        dongle.setEcuResponding(false);
        // Counting from here isolates link starts caused by the install check.
        int starts = dongle.getRequestCount(2);
        startEcoInstall();
        assertTrue(idleUntil(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing()
                && activity.getString(R.string.MSG_ERRORE_COMUNICAZIONE_CON_ECU).equals(((SweetAlertDialog) latestDialog()).getContentText()), 30000));
        idle(3000);
        assertEquals(2, dongle.getRequestCount(2) - starts);     // the link started and retried once, not again after the error
    }

    @Test
    public void checkStillRunningWhenTheScreenIsDestroyedSendsNothingMore() {
        T800Device dongle = riderWithDongle();
        dongle.setEcuConnectMillis(5000);                // the check polls the status while the ECU link comes up
        int polls = dongle.getRequestCount(4);
        startEcoInstall();
        // More than two new status polls show the check is running before the screen is destroyed.
        assertTrue(idleUntil(() -> dongle.getRequestCount(4) > polls + 2, 10000));
        controller.pause().stop().destroy();             // the system ends the screen meanwhile
        dongle.setEcuResponding(false);
        int starts = dongle.getRequestCount(2);
        idle(10000);                                     // the ECU link fails: the check would start it again
        // An unchanged count shows the destroyed screen's check starts the ECU link no more.
        assertEquals(starts, dongle.getRequestCount(2));
    }

    @Test
    public void screenDestroyedWhileTheMapIsLinkedIgnoresTheLinkResult() {
        T800Device dongle = riderWithDongle();
        dongle.refuseNextChecksum();
        // A 200 ms delay on each reply keeps the upload running long enough to destroy the screen
        // during it.
        dongle.setReplyDelayMillis(200);
        startEcoInstall();
        waitFor(ConfigurationMap02Fragment.class, 30000);
        // Waits until at least one request with code 9 has been sent.
        assertTrue(idleUntil(() -> dongle.getRequestCount(9) > 0, 10000));
        controller.pause().stop().destroy();             // the system ends the screen meanwhile
        idle(10000);                                     // the link ends with the refused checksum
        // With the checksum refused, no map ends up uploaded on the dongle.
        assertNull(dongle.getUploadedMap());
    }

    @Test
    public void installTheServerDoesNotRecordIsShownAsFailed() throws Exception {
        riderWithDongle();
        startEcoInstall();
        waitFor(ConfigurationMap03Fragment.class, 60000);
        // Only the install-record call fails here; a latch created at zero is already open, so
        // nothing holds the failure back.
        HttpServer failing = failingBackend("installMappingOnMotorcycle", new CountDownLatch(1), new CountDownLatch(0));
        click(R.id.button_goForward);
        waitForMapError();
        // After the server error, map 12 must not be marked installed locally.
        assertFalse(Service.getInstance().getAssociatedMapping("12").isInstalled);
        failing.stop(0);
    }
}
