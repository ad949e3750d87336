/*
 * Covers the motorcycle row's original-map action: downloading the motorcycle's original map into
 * the dongle, restoring it on the ECU, and a screen destroyed while the map is written.
 * motorcycleRow waits for the profile list to fill and returns its first row; rowAction reads that
 * row's action title, which tells whether a tap downloads or restores. Restoring goes through the
 * install/restore map wizard, not the download one.
 */
package it.upmap.upmap.wizard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMotoFragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap02Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap03Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap03Fragment;
import stubs.device.T800Device;
import stubs.server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J22 download the original map of the motorcycle into the dongle; J21 restore it on the ECU. */
public class OriginalMapTest extends WizardTestBase {

    private View motorcycleRow() {
        RecyclerView list = (RecyclerView) view(R.id.recycler_view_profile_list);
        // The rows are laid out after the list view exists, so the test waits up to 5 s for the
        // first one.
        assertTrue(idleUntil(() -> list.getChildCount() > 0, 5000));
        return list.getChildAt(0);
    }

    private String rowAction() {
        return ((TextView) motorcycleRow().findViewById(R.id.fragmentProfileMoto_restoreMapTitleTextView)).getText().toString();
    }

    private void openMotorcycles() {
        openProfileRow(R.id.linearLayout_profileListMoto, ProfileMotoFragment.class);
    }

    @Test
    public void riderDownloadsOriginalMapAndRowThenOffersRestore() {
        T800Device dongle = riderWithDongle();
        openMotorcycles();
        assertEquals(activity.getString(R.string.profile_moto_list_row_download_original_map), rowAction());
        motorcycleRow().findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 3000);
        click(R.id.button_goForward);

        waitFor(ConfigurationDownloadOriginalMap03Fragment.class, 60000);
        assertArrayEquals(server.binary("MAP", "M0001_ORIG_1_0.bin"), dongle.getOriginalMap());
        click(R.id.button_goForward);
        waitFor(ProfileMotoFragment.class, 5000);
        // A short idle lets the list rebind so the row shows the restore title.
        idle(200);
        assertEquals(activity.getString(R.string.profile_moto_list_row_restore_map), rowAction());
    }

    @Test
    public void riderRestoresOriginalMapOnTheEcu() {
        T800Device dongle = riderWithDongle();
        byte[] original = server.binary("MAP", "M0001_ORIG_1_0.bin");
        // The original map is put on the dongle and its local flag saved, which together make the
        // row offer restore instead of download.
        dongle.setOriginalMap(original);
        Service.getInstance().saveFlagOriginalMapForMotorcycle(Service.getInstance().getMotorcycleDevice("UPM000105"));
        openMotorcycles();
        assertEquals(activity.getString(R.string.profile_moto_list_row_restore_map), rowAction());
        motorcycleRow().findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationMap01Fragment.class, 3000);
        click(R.id.button_goForward);

        waitFor(ConfigurationMap03Fragment.class, 60000);
        assertArrayEquals(original, dongle.getEcuMap());
        assertEquals(0, dongle.getRequestCount(9));     // nothing uploaded: the dongle holds the original
        click(R.id.button_goForward);
        waitFor(ProfileMotoFragment.class, 10000);
        // The server records a single reset change with map 0 for the VIN, and map 11 is no longer
        // installed locally.
        assertEquals(Arrays.asList(new BackendServer.MappingChange("reset", "74", 5, 0, "ZAL0001AB12345678")),
                server.mappingChanges());
        assertFalse(Service.getInstance().getAssociatedMapping("11").isInstalled);
    }

    @Test
    public void screenDestroyedWhileTheMapIsWrittenIgnoresTheResult() {
        T800Device dongle = riderWithDongle();
        dongle.refuseNextChecksum();
        // The checksum is refused once and each reply delayed 200 ms, so the write is still
        // running when the screen is destroyed.
        dongle.setReplyDelayMillis(200);
        openMotorcycles();
        motorcycleRow().findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 3000);
        click(R.id.button_goForward);
        waitFor(ConfigurationDownloadOriginalMap02Fragment.class, 30000);
        assertTrue(idleUntil(() -> dongle.getRequestCount(9) > 0, 10000));
        controller.pause().stop().destroy();             // the system ends the screen meanwhile
        idle(10000);                                     // the write ends with the refused checksum
        // With the write refused and the screen gone, the dongle holds no original map.
        assertNull(dongle.getOriginalMap());
    }
}
