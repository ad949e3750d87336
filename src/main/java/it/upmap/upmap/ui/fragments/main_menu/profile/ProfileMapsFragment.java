/*
 * Lists the maps associated with the user's devices, grouped under one header per device, and can
 * offer to install a map just bought from the store. The "new_map_from_store" argument passed
 * through newInstance is read in onCreate into mNewMapFromStore. onCreateView fills the footer and
 * calls updateUI, which onDataUpdated also calls, so each data change rebuilds the list. When the
 * flag is set and exactly one mapping awaits download, a SweetAlertDialog asks to install it.
 * Confirming selects the map-installation wizard, stores the binary name for it, and opens
 * MapsDetailFragment in the detail container through a back-stacked transaction.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.DataUpdateListener;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.components.adapters.MapListAdapter;
import it.upmap.upmap.ui.fragments.MapsDetailFragment;

import java.util.List;

public class ProfileMapsFragment extends BaseBluetoothFragment implements DataUpdateListener {

    // Constants ----------
    private final static String TAG = "ProfileMapsFragment";

    // Components
    private MainActivity mActivity;
    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * This is kept as a field because updateUI runs again on data updates and must toggle the same
     * message view.
     */
    private TextView mTextViewNoDataToShow;
    /**
     * The inflated root is kept so that updateUI can find the recycler view after onCreateView has
     * returned.
     */
    private View layout;

    // Local Variables
    private boolean mNewMapFromStore = false;

    // Overrides ----------

    public static ProfileMapsFragment newInstance(Bundle bundle) {
        ProfileMapsFragment fragment = new ProfileMapsFragment();
        // With a null bundle no arguments are set, so onCreate leaves mNewMapFromStore false.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        // The application context is used, not the activity, except for the install dialog below,
        // which needs the activity's window (a dialog on the application context cannot be shown).
        mContext = mActivity.getApplicationContext();
        mFragmentManager = mActivity.getSupportFragmentManager();

        // get arguments

        Bundle bundle = this.getArguments();
        // A missing key also yields false, through the default passed to getBoolean.
        if (bundle != null && bundle.size() > 0) {
            mNewMapFromStore = bundle.getBoolean("new_map_from_store", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_profile_maps, container, false);
        View mainMenuFooterView = layout.findViewById(R.id.main_menu_footer);

        View mLayoutNoDataToShow = layout.findViewById(R.id.layout_noDataToShow);
        mTextViewNoDataToShow = (TextView)mLayoutNoDataToShow.findViewById(R.id.textView_noDataToShow);
        TextView mTextViewMotoModel = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoModel);
        TextView mTextViewMotoBrand = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoBrand);

        // set main motorcycle info
        Brand mainBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model mainModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        if (mainBrand != null && mainModel != null) {
            mTextViewMotoModel.setText(mainModel.description);
            mTextViewMotoBrand.setText(mainBrand.description);
        }

        // footer info
        initFooterInfo(mainMenuFooterView);

        // This must come after mTextViewNoDataToShow and layout are assigned above, because
        // updateUI uses both.
        updateUI();

        return layout;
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

    // DataUpdateListener override
    @Override
    public void onDataUpdated() {
        // Rebuilds the whole list with a new adapter and layout manager. The store's install
        // dialog is not offered again here: the first build clears the flag.
        updateUI();
    }

    // Private methods ----------

    private void updateUI() {
        // retrieve data
        List<AssociatedMapping> mDataset = Service.getInstance().getAssociatedMappings();
        // A null or empty list shows the "no maps" message; otherwise the mappings are flattened
        // into headers and maps by prepareList before a new adapter is attached.
        if (mDataset != null && mDataset.size() > 0) {

            // prepare list
            MapListAdapter.MapsList mapsList = prepareList(mDataset);

            // hide "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.GONE);

            // create adapter
            RecyclerView mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view_map_list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            MapListAdapter mAdapter = new MapListAdapter(mActivity, mContext, mapsList, this);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

            // se arrivo da uno store --> show dialog
            if (mNewMapFromStore) {
                // offered once: later data updates rebuild the list without asking again
                mNewMapFromStore = false;
                // The dialog appears only when exactly one mapping is waiting. With none, or with
                // two or more, nothing is shown, and because the flag is already cleared the offer
                // is not repeated.
                List<AssociatedMapping> associatedMappingsToDownload = Service.getInstance().getAssociatedMappingsToDownload();
                if (associatedMappingsToDownload != null && associatedMappingsToDownload.size() == 1) {
                    Log.d(TAG, "Solo una mappa da scaricare");
                    AssociatedMapping associatedMappingToDownload = associatedMappingsToDownload.get(0);
                    showInstallDialog(associatedMappingToDownload);
                }

            }

        } else {

            // show "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.VISIBLE);
            mTextViewNoDataToShow.setText(getString(R.string.profile_not_available_maps));
        }
    }

    /**
     * Builds the flat list the adapter shows, made of device headers followed by their maps. A
     * header is added only the first time containsHeader does not find it. For example, mappings A
     * and B on one device and C on another, in that order, give header1, A, B, header2, C.
     */
    private MapListAdapter.MapsList prepareList(List<AssociatedMapping> associatedMappings) {
        MapListAdapter.MapsList mapsList = new MapListAdapter.MapsList();
        for (int i=0;i<associatedMappings.size();i++) {
            AssociatedMapping map =associatedMappings.get(i);


            // The header is keyed on the mapping's device id and serial, and this key is what
            // containsHeader checks.
            MapListAdapter.Header mHeader = new MapListAdapter.Header(map.deviceId, map.deviceSerial);

            if (mapsList.containsHeader(mHeader)) {
                // aggiungo la mappa
                mapsList.add(map);

            } else {
                // aggiungo I'header
                MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(map.deviceSerial);
                // Vehicle info is resolved as serial, then device, then model, then brand. If any
                // step returns null, the header is still added, just without vehicle info.
                if (motorcycleDevice != null) {
                    Model mModel = Service.getInstance().getModel(motorcycleDevice.modelId);
                    if (mModel != null) {
                        Brand mBrand = Service.getInstance().getBrand(mModel.brandId);
                        if (mBrand != null) {
                            mHeader.setVehicleInfo(mModel.description, mBrand.description);
                        }
                    }
                }
                mapsList.add(mHeader);

                // aggiungo la mappa
                mapsList.add(map);

            }
        }
        return mapsList;
    }

    /**
     * A null mapping shows nothing. The dialog's text is the install-map string with the mapping
     * name formatted into it.
     */
    private void showInstallDialog(final AssociatedMapping associatedMapping) {
        if (associatedMapping != null) {
            String mappingName = associatedMapping.mappingName;
            final SweetAlertDialog dialog = new SweetAlertDialog(mActivity, SweetAlertDialog.NORMAL_TYPE);
            dialog.setTitleText(getString(R.string.gcm_dialog_title_install_map));
            dialog.setContentText(String.format(getString(R.string.gcm_dialog_content_install_map), mappingName));
            dialog.setCancelText(getString(R.string.gcm_dialog_install_map_button_negative));
            dialog.setConfirmText(getString(R.string.gcm_dialog_install_map_button_positive));

            // Cancelling, for example with Back, only dismisses the dialog; no wizard state is
            // set.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                }
            });


            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {

                    // The wizard and its temporary bundle are set before navigating, so the detail
                    // screen opened below can find them.
                    WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.MAP_INSTALLATION);

                    // passing wizard custom data
                    Bundle mBundleWizard = new Bundle();
                    // The bundle carries the mapping's last binary name under
                    // "bundle_binary_name".
                    mBundleWizard.putString("bundle_binary_name", associatedMapping.lastMappingBinaryName);
                    WizardManager.getWizardManager().setTemporaryBundle(mBundleWizard);

                    // The dialog is dismissed before the fragment transaction, so it does not stay
                    // over the detail screen.
                    dialog.dismiss();

                    // Compatibility is checked against the current motorcycle when the user
                    // confirms, and the result is passed on to the detail screen.
                    CompatibilityCheck compatibilityCheck = Service.getInstance().mapIsCompatibleWithCurrentMotorcycle(associatedMapping);

                    // open map detail
                    manageMapOperation(compatibilityCheck, associatedMapping);
                }
            });
            dialog.show();
        }
    }

    /**
     * Replaces the content of the detail container, inside this fragment's layout, with a new
     * MapsDetailFragment. Adding it to the back stack under its simple class name lets Back return
     * to the list.
     */
    private void openDetail(CompatibilityCheck compatibilityCheck, AssociatedMapping associatedMapping) {
        MapsDetailFragment mMapsDetailFragment = MapsDetailFragment.newInstance(compatibilityCheck, associatedMapping);
        String tag = mMapsDetailFragment.getClass().getSimpleName();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.fragment_profile_maps_detail_container, mMapsDetailFragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * This is public so other code holding this fragment can open a map's detail; it only
     * delegates to openDetail.
     */
    public void manageMapOperation(CompatibilityCheck compatibilityCheck, AssociatedMapping associatedMapping) {
        openDetail(compatibilityCheck, associatedMapping);
    }
}
