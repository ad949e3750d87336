package it.upmap.upmap.wizard;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import stubs.device.T800Device;
import it.upmap.upmap.ui.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the wizard tests share: signing in through the login screen, the shown screen, taps on buttons, list rows and dialogs. */
public abstract class WizardTestBase extends AppTestBase {

    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    /** Starts the app signed out and signs in on the login screen, as the rider does. */
    protected MainActivity signIn(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((EditText) activity.findViewById(R.id.editText_emailAddress)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        assertTrue(idleUntil(() -> !screen().getClass().getSimpleName().equals("LoginFragment"), 15000));
        idleUntil(() -> false, 500);
        // the first sign-in shows the help pages; the rider pages through them
        for (int i = 0; i < 6 && screen().getClass().getSimpleName().equals("HelpFragment"); i++) {
            view(R.id.button_next_step).performClick();
            idle(1000);
        }
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected <T> T waitFor(Class<T> screen, long timeoutMillis) {
        assertTrue("waiting for " + screen.getSimpleName() + ", shown " + screen().getClass().getSimpleName(),
                idleUntil(() -> screen.isInstance(screen()), timeoutMillis));
        return screen.cast(screen());
    }

    protected View view(int id) {
        return screen().getView().findViewById(id);
    }

    protected void click(int id) {
        View v = view(id);
        assertTrue("enabled " + activity.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        idle(100);
    }

    /** Taps the row at position of the list, as a finger does (down and up on the row). */
    protected void tapRow(int listId, int position) {
        RecyclerView list = (RecyclerView) view(listId);
        assertTrue(idleUntil(() -> list.getChildCount() > position, 10000));
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Clicks the row at position of a list whose rows take plain clicks. */
    protected void clickRow(int listId, int position) {
        RecyclerView list = (RecyclerView) view(listId);
        assertTrue(idleUntil(() -> list.getChildCount() > position, 10000));
        list.getChildAt(position).performClick();
        idle(100);
    }

    /** Signs the seeded rider in with his dongle plugged into his motorcycle; home connects to it. */
    protected T800Device riderWithDongle() {
        T800Device dongle = T800Device.install("UPM000105");
        dongle.setMotorcycleVin("ZAL0001AB12345678");
        return riderWith(dongle);
    }

    protected T800Device riderWith(T800Device dongle) {
        signIn("rider@example.com", "upmap123");
        assertTrue("dongle connected", idleUntil(() -> BluetoothManager.getInstance().getCurrentDevice() != null
                && BluetoothManager.getInstance().getCurrentDevice().isConnected, 20000));
        idle(500);
        return dongle;
    }

    /** Home -> Profile -> one of its rows (R.id.linearLayout_profileList...), each once its download's loading dialog is gone. */
    protected void openProfileRow(int rowId, Class<?> screen) {
        waitFor(it.upmap.upmap.ui.fragments.MainMenuFragment.class, 1000);
        waitForLoading();
        click(R.id.btn_home_profile_v1);
        waitFor(it.upmap.upmap.ui.fragments.main_menu.ProfileFragment.class, 5000);
        waitForLoading();
        click(rowId);
        waitFor(screen, 5000);
    }

    /** The first row of a list, once it is shown. */
    protected View firstRow(int listId) {
        RecyclerView list = (RecyclerView) view(listId);
        assertTrue(idleUntil(() -> list.getChildCount() > 0, 5000));
        return list.getChildAt(0);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the confirm (true) or cancel (false) button of the latest SweetAlertDialog. */
    protected void answerSweet(boolean confirm) {
        SweetAlertDialog d = (SweetAlertDialog) latestDialog();
        assertTrue("dialog shown", d.isShowing());
        try {
            Field f = SweetAlertDialog.class.getDeclaredField(confirm ? "mConfirmButton" : "mCancelButton");
            f.setAccessible(true);
            ((Button) f.get(d)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE / NEGATIVE) of the latest AlertDialog. */
    protected void answerAlert(int which) {
        AlertDialog d = (AlertDialog) latestDialog();
        assertTrue("dialog shown", d.isShowing());
        d.getButton(which).performClick();
        idle(100);
    }

    /**
     * Points the app at a backend that passes each request on to the stand-in, but those whose path ends with path: it
     * counts them down on arrived and holds them until answer is counted down, then answers 500.
     */
    protected HttpServer failingBackend(String path, CountDownLatch arrived, CountDownLatch answer) throws java.io.IOException {
        String real = server.url();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        s.createContext("/", x -> {
            if (!x.getRequestURI().getPath().endsWith(path)) {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(real + x.getRequestURI()).openConnection();
                c.setRequestMethod(x.getRequestMethod());
                String type = x.getRequestHeaders().getFirst("Content-Type");
                if (type != null) c.setRequestProperty("Content-Type", type);
                byte[] body = x.getRequestBody().readAllBytes();
                if (body.length > 0) { c.setDoOutput(true); c.getOutputStream().write(body); }
                int code = c.getResponseCode();
                java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] out = in == null ? new byte[0] : in.readAllBytes();
                if (c.getContentType() != null) x.getResponseHeaders().set("Content-Type", c.getContentType());
                x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                x.getResponseBody().write(out);
                x.close();
                return;
            }
            arrived.countDown();
            try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        s.start();
        System.setProperty(stubs.server.BackendServer.PROPERTY, "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
