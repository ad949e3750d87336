package it.upmap.upmap.home;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import stubs.device.T800Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private MainActivity signedInRider() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        App.getSharedPreferences().edit().putString("loggedUserToken", "riderToken74").commit();
        MotorcycleDevice stale = new MotorcycleDevice();
        stale.deviceSerial = "UPM000105";
        stale.modelCodeEos = "M0001";
        stale.save();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void homeRefreshesData() {
        T800Device dongle = T800Device.install("UPM000105");
        dongle.setMotorcycleVin("ZAL0001AB12345678");
        dongle.setBatteryMillivolts(12600);
        MainActivity activity = signedInRider();
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertTrue(idleUntil(() -> server.requests().toString().contains("brand"), 10000));
        idle(3000);
        System.out.println("REQ " + server.requests());
        TextView brand = activity.findViewById(R.id.textView_motoBrand);
        TextView model = activity.findViewById(R.id.textView_motoModel);
        TextView serial = activity.findViewById(R.id.textView_deviceSerial);
        TextView batt = activity.findViewById(R.id.textView_batteryVoltage);
        System.out.println("FOOTER " + brand.getText() + "|" + model.getText() + "|" + serial.getText() + "|" + batt.getText());
    }
}
