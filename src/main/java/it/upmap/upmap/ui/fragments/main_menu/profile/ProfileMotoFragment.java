/*
 * Lists the brand and model pairs of the user's motorcycle devices. onCreateView fills the
 * main-motorcycle footer, then resolves each device from Service to its model and that model's
 * brand, and collects them in a HashMap keyed by Brand. A ProfileMotoListAdapter shows the map, or
 * a "no motorcycles" message appears when nothing resolves. The lifecycle overrides after
 * onCreateView only call super.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import it.upmap.upmap.ui.components.adapters.ProfileMotoListAdapter;

import java.util.HashMap;
import java.util.List;

public class ProfileMotoFragment extends BaseBluetoothFragment {

    // Components
    private MainActivity mActivity;
    private Context mContext;

    // Overrides ----------

    public static ProfileMotoFragment newInstance() {
        return new ProfileMotoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_profile_moto, container, false);
        View mainMenuFooterView = layout.findViewById(R.id.main_menu_footer);

        // The map is keyed by brand, so put replaces the model for a key equal to an existing one
        // and at most one model is kept per brand key. Which brands count as equal depends on
        // Brand's equals and hashCode. HashMap order is unspecified, so the list order is not the
        // device order.
        HashMap<Brand,Model> mDataset = new HashMap<>();
        View mLayoutNoDataToShow = layout.findViewById(R.id.layout_noDataToShow);
        TextView mTextViewNoDataToShow = (TextView)mLayoutNoDataToShow.findViewById(R.id.textView_noDataToShow);
        TextView mTextViewMotoModel = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoModel);
        TextView mTextViewMotoBrand = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoBrand);

        // set main motorcycle info
        Brand mainBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model mainModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        if (mainBrand != null && mainModel != null) {
            mTextViewMotoModel.setText(mainModel.description);
            mTextViewMotoBrand.setText(mainBrand.description);
        }

        // retrieve data
        List<MotorcycleDevice> devices = retrieveMotorcycleDevices();
        // A null or empty device list skips the loop, which leaves the map empty and leads to the
        // message below.
        if (devices != null && devices.size() > 0) {

            Log.d("ProfileMotoFragment", "Devices: "+String.valueOf(devices.size()));

            for (MotorcycleDevice device : devices) {
                Model dModel = Service.getInstance().getModel(device.modelId);
                Log.d("ProfileMotoFragment", "Device desc: "+device.deviceDescription);
                // A device whose model or brand cannot be found is skipped silently and adds
                // nothing to the list.
                if (dModel != null) {
                    Log.d("ProfileMotoFragment", dModel.description);
                    Brand dBrand = Service.getInstance().getBrand(dModel.brandId);
                    if (dBrand != null) {
                        Log.d("ProfileMotoFragment", dBrand.description);
                        mDataset.put(dBrand, dModel);
                    }
                }
            }

        }

        // This decision rests on the resolved pairs, not on the device count, so devices that all
        // fail to resolve still show the "no motorcycles" message.
        if (mDataset.size() > 0) {

            // hide "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.GONE);

            // create adapter
            RecyclerView mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view_profile_list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            // The adapter receives both this fragment and the activity besides the brand-to-model
            // map.
            ProfileMotoListAdapter mAdapter = new ProfileMotoListAdapter(mContext, mDataset, this, mActivity);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

        } else {

            // show "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.VISIBLE);
            mTextViewNoDataToShow.setText(getString(R.string.profile_not_available_moto));
        }

        // footer info
        initFooterInfo(mainMenuFooterView);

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

    // Private methods ----------

    private List<MotorcycleDevice> retrieveMotorcycleDevices() {
        // This is read fresh on every onCreateView, so a recreated view reflects the current
        // devices.
        return Service.getInstance().getMotorcycleDevices();
    }
}
