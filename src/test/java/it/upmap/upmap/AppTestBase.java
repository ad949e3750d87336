package it.upmap.upmap;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.server.BackendServer;

import static org.junit.Assert.assertTrue;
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

    /** Home and Profile refresh the data under a modal loading dialog: the rider goes on once it is gone. */
    protected static void waitForLoading() {
        assertTrue(idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof SweetAlertDialog && d.isShowing()
                    && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.PROGRESS_TYPE);
        }, 15000));
        idle(200);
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

    private static final Pattern PONTO_CALL = Pattern.compile(
            "PontoProtocol\\.request\\(\"\", \"(\\w+)\", \"(\\w+)\", (\"(?:[^\"\\\\]|\\\\.)*\"), null, false\\)");

    /**
     * Makes the index-th call into the app that the page's script makes (Robolectric runs no script), through the
     * PontoProtocol object that the app added to its WebView.
     */
    protected static void callFromPage(WebView webView, String page, int index) throws Exception {
        Matcher call = PONTO_CALL.matcher(page);
        for (int i = 0; i <= index; i++) {
            assertTrue("the page calls the app", call.find());
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("PontoProtocol");
        Method request = bridge.getClass().getMethod("request", String.class, String.class, String.class, String.class, String.class, boolean.class);
        request.setAccessible(true);
        request.invoke(bridge, "", call.group(1), call.group(2), JsonParser.parseString(call.group(3)).getAsString(), null, false);
    }

    /** A page of the stand-in backend, as the WebView gets it: GET, or POST of the form when form is not null. */
    protected static String fetchPage(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, f.getType() == int.class ? (Object) 0 : null);
    }
}
