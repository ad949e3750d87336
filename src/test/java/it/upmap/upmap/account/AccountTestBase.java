package it.upmap.upmap.account;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;

/** Helpers of the account tests: the screen shown, the texts shown, and the end of the app's downloads. */
abstract class AccountTestBase extends AppTestBase {

    /**
     * Home and Profile start a data download under a modal loading dialog: the user acts once it is
     * gone, and a test ends once it is gone, so the answers do not arrive in the next test.
     */
    @After
    public void waitForDownloads() {
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof SweetAlertDialog
                        && ((SweetAlertDialog) dialog).getAlerType() == SweetAlertDialog.PROGRESS_TYPE) return false;
            }
            return true;
        }, 10000);
        idle(200);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
