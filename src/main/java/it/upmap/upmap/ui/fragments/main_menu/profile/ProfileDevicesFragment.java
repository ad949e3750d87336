/*
 * Shows the user's motorcycle devices in a vertical list, with a footer naming the main
 * motorcycle's brand and model. onCreate keeps the hosting activity and context. onCreateView
 * inflates the layout, fills the footer, reads the devices from the Service singleton, and then
 * either installs a ProfileDevicesListAdapter or shows the "no devices" message. onResume switches
 * the toolbar's right button to the add-device action and onPause restores it, so the switch lasts
 * only while the fragment is resumed. mFragmentNavigationManager and initFooterInfo are inherited,
 * since this class does not declare them.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.adapters.ProfileDevicesListAdapter;

import java.util.List;

public class ProfileDevicesFragment extends BaseBluetoothFragment {

    // Components
    private MainActivity mActivity;
    private Context mContext;

    // Overrides ----------

    public static ProfileDevicesFragment newInstance() {
        return new ProfileDevicesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; any other host makes this cast throw a
        // ClassCastException.
        mActivity = (MainActivity)getActivity();
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_devices, container, false);
        View noDataLayout = view.findViewById(R.id.layout_noDataToShow);
        View mainMenuFooterView = view.findViewById(R.id.main_menu_footer);

        TextView mTextViewNoDataToShow = (TextView)noDataLayout.findViewById(R.id.textView_noDataToShow);
        TextView mTextViewMotoModel = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoModel);
        TextView mTextViewMotoBrand = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoBrand);

        // set main motorcycle info
        Brand mainBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model mainModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        // The footer texts are set only when both brand and model are known; if either is null,
        // the layout's own texts stay.
        if (mainBrand != null && mainModel != null) {
            mTextViewMotoModel.setText(mainModel.description);
            mTextViewMotoBrand.setText(mainBrand.description);
        }

        // retrieve data
        List<MotorcycleDevice> mDataset = retrieveMotorcycleDevices();
        // A null list and an empty list both lead to the "no devices" branch, and the recycler
        // view then gets no adapter.
        if (mDataset != null && mDataset.size() > 0) {

            // hide "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.GONE);

            // create adapter
            RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_profile_list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            // The adapter also receives this fragment, so the list's rows can call back into it.
            ProfileDevicesListAdapter mAdapter = new ProfileDevicesListAdapter(mContext, mDataset, this);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

        } else {

            // show "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.VISIBLE);
            mTextViewNoDataToShow.setText(getString(R.string.profile_not_available_devices));
        }

        // footer info
        initFooterInfo(mainMenuFooterView);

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
        // This is paired with restoreRightButtonBehavior in onPause; if only one of the two ran,
        // another screen would keep the add-device button.
        mFragmentNavigationManager.setToolbarRightButtonAddDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentNavigationManager.restoreRightButtonBehavior();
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

    // Private methods ----------

    private List<MotorcycleDevice> retrieveMotorcycleDevices() {
        // The devices are fetched again on every onCreateView, so a recreated view shows the
        // current list rather than a cached one.
        return Service.getInstance().getMotorcycleDevices();
    }
}
