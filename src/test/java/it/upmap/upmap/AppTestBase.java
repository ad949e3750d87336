package it.upmap.upmap;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh stand-in backend on 127.0.0.1 that the app reaches through the
 * upmap.server property, Bluetooth switched on, and the app's singletons cleared between tests, since
 * Robolectric keeps static state across the tests of one run where a phone would start a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0).useForApp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopBackend() throws Exception {
        // a request still in flight would answer into the next test: the app cancels it, as a new process would
        Object service = it.upmap.upmap.core.Service.getInstance();
        if (service != null) {
            Field networking = service.getClass().getDeclaredField("mNetworking");
            networking.setAccessible(true);
            ((it.upmap.upmap.core.Networking) networking.get(service)).stopAllDownloads();
        }
        server.stop();
        clearStatic("it.upmap.upmap.bluetooth.BluetoothManager", "mInstance");
        clearStatic("it.upmap.upmap.core.Service", "mServiceInstance");
        clearStatic("it.upmap.upmap.location.LocationManager", "mLocationManagerInstance");
        clearStatic("it.upmap.upmap.ui.components.MainMotorcycleManager", "motorcycleManager");
        clearStatic("it.upmap.upmap.ui.components.MotorcycleBatteryManager", "motorcycleBatteryManager");
        clearStatic("it.upmap.upmap.ui.components.UpdateManager", "updateManager");
        it.upmap.upmap.ui.components.WizardManager.getWizardManager().reset();
        clearStatic("it.upmap.upmap.ui.components.WizardManager", "wizardManager");
        clearStatic("it.upmap.upmap.core.App", "sCurrentActivity");
        clearStatic("it.upmap.upmap.core.App", "sStartedActivities");
        clearStatic("it.upmap.upmap.core.TrackManager", "mTrackManagerInstance");
        // FileProvider keeps the roots it resolved (under this test's data dir) per authority
        Field roots = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Dexter keeps the first Application it was initialised with (and any request left open)
        clearStatic("com.karumi.dexter.Dexter", "instance");
    }

    /** Lets the main looper run the app's posted and delayed work for the given time. */
    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits up to timeoutMillis of real time for the stand-in server's answers, running the main looper. */
    protected static boolean idleUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, f.getType() == int.class ? (Object) 0 : null);
    }
}
