/*
 * Builds the settings screen: it shows the app version and the time of the last data download, and
 * wires three buttons to a forced download, the help section and the diagnosis section. Navigation
 * and dialogs go through the host, which onCreate casts to MainActivity, so the fragment only
 * works inside that activity. The diagnosis button is visible only when the activity's isDebug
 * flag is set or when the first stored user's numeric id is one of three listed values. A forced
 * download needs a stored token and the system language, and does nothing otherwise.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.User;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

import java.util.Date;
import java.util.List;

public class SettingsFragment extends BaseNavigationFragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreate and used for section changes and dialogs.
     */
    MainActivity mActivity;

    public static SettingsFragment newInstance() {

        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public SettingsFragment() {

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();

    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Views
        TextView txtAppVersion = (TextView) v.findViewById(R.id.txt_app_version);
        TextView txtLatestDownload = (TextView) v.findViewById(R.id.txt_latest_download);
        Button btnForceUpdate = (Button) v.findViewById(R.id.btn_force_update);
        Button btnShowHelp = (Button) v.findViewById(R.id.btn_show_help);
        Button btnDiagnosis = (Button) v.findViewById(R.id.fragmentSettings_diagButton);

        //Is logged user authorized to see diagnosis page?
        int userId = 0;
        // Only the first stored user is checked; an id that is not a number counts as 0, which is
        // not in the allowed list.
        List<User> users = Service.getInstance().getUsers();
        if(users != null && users.size()>0) {
            User user = users.get(0);
            try {
                userId = Integer.parseInt(user.userId);
            } catch (NumberFormatException ne) {
                userId = 0;
            }
        }
        // INVISIBLE hides the button but keeps its space in the layout.
        if (mActivity.isDebug || userId == 74 || userId==2414 || userId==1079) {
            btnDiagnosis.setVisibility(View.VISIBLE);
        } else {
            btnDiagnosis.setVisibility(View.INVISIBLE);
        }

        btnForceUpdate.setOnClickListener(this);
        btnShowHelp.setOnClickListener(this);
        btnDiagnosis.setOnClickListener(this);

        txtAppVersion.setText(Utility.getAppVersionDescription());

        // -1 is the default when no download time is stored and is shown as "N/A"; any other value
        // is read as milliseconds and turned into a date string.
        Long latestUpdateDate = App.getSharedPreferences().getLong("lastUpdate", -1);
        if (latestUpdateDate != -1) {
            Date updateDate = new Date(latestUpdateDate);
            txtLatestDownload.setText(Utility.convertDateToString(updateDate, true));
        } else {
            txtLatestDownload.setText("N/A");
        }

        return v;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();
        // Turns off the toolbar's right button each time the screen becomes visible again.
        enableToolbarRightButton(false);

    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

    }

    @Override public void onDestroy() {
        super.onDestroy();

    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public void onClick(View v) {
        // One listener serves all three buttons, chosen by view id; the help and diagnosis buttons
        // switch the app section through the host.
        switch (v.getId()) {
            case R.id.btn_force_update:
                forceUpdates();
                break;
            case R.id.btn_show_help:
                mActivity.changeAppSection(R.string.tag_fragment_help, null, null, null);
                break;
            case R.id.fragmentSettings_diagButton:
                mActivity.changeAppSection(R.string.tag_fragment_diagnosis, null, null, null);
                break;
        }
    }

    private void forceUpdates() {

        final String storedToken = Utility.getStoredToken();
        String systemLanguage = Utility.getSystemLanguage(false);
        // Without a stored token or a language, nothing is shown or requested.
        if (!TextUtils.isEmpty(storedToken) && !TextUtils.isEmpty(systemLanguage)) {

            final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_loadingGenericMessage));
            // The loading dialog stays up until the download callback runs.
            loadingDialog.show();

            Service.getInstance().downloadMainJson(storedToken, systemLanguage, false, new ServiceOperation.OnServiceOperationListener() {
                @Override public void OnServiceOperationComplete(boolean success, String message, Object result) {
                    // Settings left (or the activity recreated) meanwhile: its view and dialogs are gone.
                    if (getView() == null) {
                        return;
                    }
                    // On success, a notifier dialog appears only when a result was returned; on
                    // failure, the service message is shown as a snackbar on this view.
                    if (success) {
                        if (result != null) {
                            showUpdateNotifierDialog();
                        }
                    } else {
                        android.support.design.widget.Snackbar dialog = Utility.getDefaultMessageDialog(mActivity, getView(), message);
                        dialog.show();
                    }
                    loadingDialog.dismiss();
                }
            });
        }
    }
}
