/*
 * Shows the home menu: dashboard, store and profile buttons, plus a footer with the main
 * motorcycle's brand and model. Each resume while the fragment is visible refreshes the main JSON
 * from the service and shows the update notifier dialog when the download returns a result. On
 * that same resume it asks Service to send its token if Service reports it has not been sent yet.
 * Clicks record the new section on the activity before navigating: the dashboard starts
 * DashboardV1Activity, profile switches fragment, and the store opens a web view with the stored
 * token and language.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.DashboardV1Activity;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.CircleImageView;
import it.upmap.upmap.ui.components.MainMotorcycleManager;

public class MainMenuFragment extends BaseBluetoothFragment implements View.OnClickListener {

    /**
     * The host must be a MainActivity, or the cast in onCreate throws ClassCastException.
     */
    private MainActivity mActivity;
    private Context mContext;
    private View footer;

    public static MainMenuFragment newInstance() {

        return new MainMenuFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_menu_v1, container, false);

        footer = view.findViewById(R.id.main_menu_footer);

        setToolbarTitleButtonVisible();
        // Changing title of the action bar
        setToolbarTitleImage(R.drawable.ico_navbar_title);

        // Gathering views
        CircleImageView buttonDashboard = (CircleImageView) view.findViewById(R.id.btn_home_dashboard_v1);
        CircleImageView buttonStore = (CircleImageView) view.findViewById(R.id.btn_home_store_v1);
        CircleImageView buttonProfile = (CircleImageView) view.findViewById(R.id.btn_home_profile_v1);

        // Each button is wired only if this layout contains it. onClick also accepts the v2 ids,
        // so a layout with those buttons would be handled the same way.
        if(buttonDashboard != null) {
            buttonDashboard.setOnClickListener(this);
        }

        if(buttonStore != null) {
            buttonStore.setOnClickListener(this);
        }

        if(buttonProfile != null) {
            buttonProfile.setOnClickListener(this);
        }

        // These lookups assume the layout includes the footer, because footer is dereferenced
        // without a check.
        TextView textView_motoModel = (TextView) footer.findViewById(R.id.textView_motoModel);
        TextView textView_motoBrand = (TextView) footer.findViewById(R.id.textView_motoBrand);

        Brand brand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model model = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();

        // Texts are set only when both brand and model are known. Otherwise the layout's own text
        // stays.
        if(brand != null && model != null) {
            textView_motoModel.setText(model.description);
            textView_motoBrand.setText(brand.description);
        }

        initFooterInfo(footer);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onResume() {
        super.onResume();

        // Show right button in the action toolbar

        mFragmentNavigationManager.showRightButtonImage();
        enableToolbarRightButton(true);

        // The refresh and token send happen only when the fragment is visible to the user, so a
        // resume while hidden triggers no download or dialog.
        if (getUserVisibleHint()) {
            updateData();

            // Checking first keeps the token from being sent again on every resume.
            if(!Service.getInstance().tokenSentToServer())
                Service.getInstance().sendTokenToServer();
        }

        // Marking as current section
        mActivity.setCurrentAppSection(MainActivity.AppSection.HOME);
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    @Override
    public void onClick(View view) {
        // Each v1 and v2 id pair shares one branch, and the current section is set before
        // navigating.
        switch (view.getId()) {
            case R.id.btn_home_dashboard_v1:
            case R.id.btn_home_dashboard_v2:
                mActivity.setCurrentAppSection(MainActivity.AppSection.DASHBOARD);

                Intent intent = new Intent(mContext, DashboardV1Activity.class);
                mActivity.startActivity(intent);
                break;

            case R.id.btn_home_profile_v1:
            case R.id.btn_home_profile_v2:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE);
                mActivity.changeAppSection(R.string.tag_fragment_profile, null, null, null);
                break;

            case R.id.btn_home_store_v1:
            case R.id.btn_home_store_v2:
                mActivity.setCurrentAppSection(MainActivity.AppSection.STORE);
                openWebStore();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the store only when both the stored token and the system language are non-empty.
     * Otherwise the click changes the section but shows nothing.
     */
    private void openWebStore() {
        String token, language;

        // Retrieving token and system language
        token = Utility.getStoredToken();
        language = Utility.getSystemLanguage(false);

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
            // Changing fragment
            mActivity.changeAppSection(R.string.tag_fragment_main_menu_store_web_view, null, token, language);
        }
    }

    /**
     * Runs only with a non-empty stored token and system language. Otherwise no dialog or download
     * happens.
     */
    private void updateData() {
        // Fetching the token and system language
        String token, language;
        token = Utility.getStoredToken();
        language = Utility.getSystemLanguage(false);

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {

            // Updating main json
            final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_loadingGenericMessage));
            loadingDialog.show();

            Service.getInstance().downloadMainJson(token, language, false, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean isSuccessed, String message, Object result) {
                    // A successful download with a null result shows no update dialog. A failure
                    // shows the service message. The loading dialog is dismissed in both cases.
                    if (isSuccessed) {
                        // Showing update dialog if needed
                        if (result != null)
                            showUpdateNotifierDialog();
                    } else {
                        // Displaying error dialog
                        Utility.getDefaultMessageDialog(mActivity, getView(), message).show();
                    }

                    loadingDialog.dismiss();
                }
            });
        }
    }

}
